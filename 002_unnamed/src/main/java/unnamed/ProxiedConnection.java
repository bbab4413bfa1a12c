/*
 * Opens a TCP socket to an HTTP proxy, asks it with a CONNECT request to tunnel to the target
 * server, and returns the tunnelled channel in non-blocking mode. connectToAny first narrows the
 * candidate addresses and then delegates to the Connection base class. openChannel does the
 * blocking handshake: it writes one request, reads one reply, and keeps the channel only if that
 * reply contains a 200 status.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection through an internet proxy, using the HTTP CONNECT method.
 */
public class ProxiedConnection extends Connection
{
	private static final Logger logger = LoggerFactory.getLogger(ProxiedConnection.class);
	
	/**
	 * If several addresses are given, only the first one on port 443 is used.
	 */
	@Override
	protected final SocketChannel connectToAny(ProxyConfig proxy, ServerAddress[] addresses) throws IOException
	{
		// A single address is never changed, and a list with no port-443 entry passes through
		// whole; for example, ports {80, 443, 8443} become just the 443 entry.
		if (addresses.length > 1)
			for (ServerAddress address : addresses)
				if (address.getPort() == 443)
				{
					addresses = new ServerAddress[1];
					addresses[0] = address;
					break;
				}
		return super.connectToAny(proxy, addresses);
	}
	
	public ProxiedConnection(ReadHandler readHandler, WriteQueue writeQueue, ProxyConfig proxyConfig,
			ClientConfig clientConfig) throws IOException
	{
		super(readHandler, writeQueue, proxyConfig, clientConfig);
	}
	
	@Override
	protected final SocketChannel openChannel(ProxyConfig proxyConfig, ServerAddress address) throws IOException
	{
		InetSocketAddress proxyAddress = new InetSocketAddress(
				InetAddress.getByName(proxyConfig.getHost()), proxyConfig.getPort());
		
		logger.info("trying to connect to {} using internet proxy {}", address, proxyAddress);
		SocketChannel channel = SocketChannel.open();
		channel.configureBlocking(true);
		// Shifting left by 2 quadruples whatever size the socket currently reports, for example
		// 65536 becomes 262144.
		channel.socket().setReceiveBufferSize(channel.socket().getReceiveBufferSize() << 2);
		channel.connect(proxyAddress);
		
		// build the CONNECT request for the target address
		StringBuilder sb = new StringBuilder(100);
		sb.append("CONNECT ");
		sb.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
		sb.append(" HTTP/1.1\n");
		// The header is added only when the username is non-empty and a password is set, so an
		// empty password still produces credentials.
		if (proxyConfig.getUsername() != null && !"".equals(proxyConfig.getUsername())
				&& proxyConfig.getPassword() != null)
		{
			String authData = proxyConfig.getUsername() + ":" + proxyConfig.getPassword();
			sb.append("Proxy-Authorization: Basic ").append(new String(Base64.getEncoder().encode(authData.getBytes()))).append("\n");
		}
		sb.append("User-Agent: Lanladex\n\n");
		// Only the logged copy has the credentials masked; the bytes written to the proxy keep
		// them.
		logger.debug(sb.toString().replaceAll("Proxy-Authorization: Basic [^\n]*", "Proxy-Authorization: Basic ***"));
		channel.write(ByteBuffer.wrap(sb.toString().getBytes()));
		
		// read the proxy's reply and look for the status line in it
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		// A single read is done, so the status check sees only what arrived in that read, at most
		// 2048 bytes.
		channel.read(buffer);
		buffer.flip();
		String serverResponse = new String(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		logger.debug(serverResponse);
		
		// either "200 Connection established" or "200 OK" counts as success
		if (serverResponse.indexOf("200 Connection established") < 0
				&& serverResponse.indexOf("200 OK") < 0)
		{
			channel.close();
			// A 407 reply becomes a ProxyException, which separates rejected credentials from
			// other proxy failures.
			if (serverResponse.indexOf("407 Proxy Authentication Required") >= 0)
			{
				logger.warn("Internet Proxy authentication failed. Reply: {}", serverResponse);
				throw new ProxyException();
			}
			throw new IOException("Internet Proxy error");
		}
		else
		{
			// Blocking mode is used only for the handshake; the caller gets a non-blocking
			// channel.
			channel.configureBlocking(false);
			return channel;
		}
	}
}
