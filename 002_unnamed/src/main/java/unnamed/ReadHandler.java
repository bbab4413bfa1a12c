/*
 * Reads the frames the server sends (see PingFrame), skipping terminators. The first frame after a
 * connect request is its reply, for the ResponseHandler; every other one is a reply to the Frame
 * with its sequence, which is taken from the DispatchJobQueue (kept while more replies follow).
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class ReadHandler {
    private final WriteQueue writer;
    private final DispatchJobQueue jobs;
    private ByteBuffer buffer = ByteBuffer.allocate(8192);
    private PingFrame header;
    private volatile ResponseHandler responseHandler;

    public ReadHandler(WriteQueue writer, DispatchJobQueue jobs) {
        this.writer = writer;
        this.jobs = jobs;
    }

    /** @return when data was last received: now if any was read, else lastReceivedAt */
    public long read(SocketChannel channel, long lastReceivedAt) throws IOException {
        int count = channel.read(buffer);
        if (count < 0) throw new EOFException("Connection closed by the server");
        if (count == 0) return lastReceivedAt;
        buffer.flip();
        for (;;) {
            if (header == null) {
                while (buffer.hasRemaining() && buffer.get(buffer.position()) == (byte) 0xfd) buffer.get();
                if (buffer.remaining() < PingFrame.HEADER_SIZE) break;
                header = PingFrame.read(buffer);
            }
            if (buffer.remaining() < header.getSize()) break;
            byte[] body = new byte[header.getSize()];
            buffer.get(body);
            PingFrame frame = header;
            header = null;
            deliver(frame, ByteBuffer.wrap(body), channel);
        }
        buffer.compact();
        if (header != null && header.getSize() > buffer.capacity()) {
            buffer.flip();
            buffer = ByteBuffer.allocate(header.getSize()).put(buffer);
        }
        return Clock.currentTimeMillis();
    }

    private void deliver(PingFrame frame, ByteBuffer body, SocketChannel channel) throws IOException {
        ResponseHandler handler = responseHandler;
        if (handler != null && !handler.isDone()) {
            handler.handle(Response.read(body));
            return;
        }
        Frame job = jobs.takeBySequence(frame.getId(), !frame.isReply());
        if (!frame.isReply()) writer.ackPending();
        job.dispatch(frame, body, channel.socket().getInetAddress());
    }

    /** Whether anything is still to be read: part of a frame, the connect reply or replies awaited. */
    public boolean readMore() {
        ResponseHandler handler = responseHandler;
        return header != null || buffer.position() > 0 || (handler != null && !handler.isDone()) || !jobs.isEmpty();
    }

    public void setResponseHandler(ResponseHandler handler) {
        this.responseHandler = handler;
    }
}
