/*
 * Wraps a text message or frame fields into request objects and passes them to the writer
 * inherited from ServerLink, with no session for messages.
 */
package unnamed;

/**
 * Sends messages and frames through the connection's writer.
 */
public final class RequestSender extends ServerLink implements Transport
{
	public RequestSender(WorkLock workLock)
	{
		super(workLock);
	}
	
	public final void sendMessage(String message)
	{
		writer.send(new ServerRequest(message), null);
	}
	
	public final void sendFrame(Session session, byte opCode, int data, int dataCode)
	{
		writer.send(new MessageFrame(opCode, data, dataCode), session);
	}
}
