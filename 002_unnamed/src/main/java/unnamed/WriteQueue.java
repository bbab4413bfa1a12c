package unnamed;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteQueue {

    private static final Logger LOG = LoggerFactory.getLogger(WriteQueue.class);
    /**
     * all packets waiting to be sent to the server
     */
    private LinkedList<Frame>                                pending;

    /**
     * internal io lock
     */
    private WorkLock                                      lock;

    /**
     * this buffer contains pending bytes to be sent
     */
    private ByteBuffer                                       buffer;

    /**
     * current handler of this destination
     */
    private ResponseTracker currentSink;

    /**
     * all requests that are sent to the socket but not yet acknowledged
     */
    private long                                           pendingCount;

    /**
     * timestamp of the last flush of the tcp buffers
     */
    private long                                                lastActivityAt;

    /**
     * Creates a new packet queue
     *
     * @param lock an internal lock
     */
    public WriteQueue(WorkLock lock) {
        this.lock = lock;
        this.pendingCount = 0;
        this.pending = new LinkedList<>();
        // 1400 bytes sizes a batch to about one network packet; limit 0 starts it empty.
        this.buffer = ByteBuffer.allocate(1400);
        buffer.limit(0);
    }

    /**
     * Checks whether this queue has other packets to sent around
     *
     * @return {@code true} if frames are queued or buffered bytes are left to be sent
     */
    public final boolean hasPending() {
        return (!pending.isEmpty() || buffer.hasRemaining());
    }

    /**
     * Checks if this packet queue needs data or a keep alive packet to be sent out.
     * <p/>
     * This method will return {@code true} if there are packets waiting to be flushed or if an idle is encountered.
     *
     * @return {@code true} if at lease one packet has to be encoded
     */
    public final boolean needsWrite() {
        return hasPending() || isIdle();
    }

    private boolean isIdle() {
        // Idle means nothing buffered and no send or pump touch for over 20 s, which triggers a
        // keep-alive terminator.
        return (!buffer.hasRemaining()
                && Clock.currentTimeMillis() - lastActivityAt > 20000L);
    }

    /**
     * Appends a terminator in order to signal the server the end of the frame
     */
    public final void appendTerminator() {
        // Must only be called with nothing buffered, since compact plus reset discards the read
        // position logic.
        assert (buffer.remaining() == 0);
        buffer.compact();
        // The terminator is one byte, flipped so it is ready to send.
        buffer.put((byte) 0xfd);
        buffer.limit(buffer.position());
        buffer.position(0);
    }

    /**
     * Polls a frame from the pending frame queue
     *
     * @return the next pending frame if there is any
     */
    private Frame pollFrame() {
        synchronized (lock) {
            return pending.poll();
        }
    }

    private void writePacket(Frame frame) {
        Stream stream = frame.getMessage();
        boolean hasCommand = stream.isCommand();
        if (hasCommand) lock.onCommand();
        buffer.compact();
        lastActivityAt = Clock.currentTimeMillis();
        // Frame body is encoded first after room for a 17-byte header, then the header is written
        // back into that gap.
        int oldPosition = buffer.position();
        short id = frame.getSequence();
        FrameEncoder encoder = stream;
        if (hasCommand) {
            // Commands need a sink from startRequest; the tracker then encodes in place of the
            // stream.
            assert (currentSink != null);
            currentSink.track(stream, id);
            encoder = currentSink;
        }
        encodeWithGrowth(encoder);
        PingFrame ping = new PingFrame(stream, id,
                frame.getDispatcher() != null, false, hasCommand, buffer);
        // Rewinds to the header gap so the header fills the 17 bytes reserved before the body.
        buffer.position(oldPosition);
        ping.writeHeader(buffer);
        // Position 0 resends from the buffer start; compact at the top moved any unsent bytes
        // there.
        buffer.position(0);
        if (ping.getSize() > 1000000000) {
            LOG.warn("Large ping encountered, size: " + ping.getSize() + ", ping: " + ping.describe());
        }
    }

    /**
     * Enqueues another packet to be send to the channel
     *
     * @param frame   the frame to be sent
     */
    public final void enqueue(Frame frame) {
        synchronized (lock) {
            pending.add(frame);
        }
    }

    private void encodeWithGrowth(FrameEncoder encoder) {
        int oldPosition = buffer.position();
        for (;;)
            try {
                // leave room for the 17 byte header
                if (buffer.remaining() < PingFrame.HEADER_SIZE) {
                    buffer = growBuffer(buffer);
                }
                buffer.position(oldPosition + PingFrame.HEADER_SIZE);
                encoder.encode(buffer);

                buffer.limit(buffer.position());
                buffer.position(oldPosition + PingFrame.HEADER_SIZE);
                return;
            } catch (BufferOverflowException e) {
                buffer = growBuffer(buffer);
            }
    }

    private ByteBuffer growBuffer(ByteBuffer original) {
        // Quadruples capacity up to 500000 bytes, then doubles, e.g. 1400 becomes 5600.
        ByteBuffer buffer = ByteBuffer.allocate(this.buffer.capacity() > 500000 ?
                this.buffer.capacity() << 1 : this.buffer.capacity() << 2);
        int pos = original.position();
        original.position(0);
        // Copies from 0 up to the old limit, which the caller's compact and encoding leave at the
        // data end, then restores the write position.
        buffer.put(original);
        buffer.position(pos);
        return buffer;
    }

    /**
     * Fills the internal buffer with pending frames
     *
     * @return the internal buffer, ready for sending to the server
     */
    public final ByteBuffer fillBuffer() {
        // Keeps batching frames while nothing is left to send or fewer than 1400 bytes are
        // buffered.
        while (!buffer.hasRemaining() || buffer.limit() < 1400) {
            Frame frame = pollFrame();
            if (frame == null) {
                if (isIdle()) {
                    appendTerminator();
                }
                break;
            }
            writePacket(frame);
            // Only frames with a callback expect an acknowledgement and are counted until
            // ackPending.
            if (frame.getDispatcher() != null) pendingCount++;
        }
        return buffer;
    }

    /**
     * Initiates a new request to the connected destination
     *
     * @param destination to connect to
     * @param optRetry    an optional retry path
     * @param sink        the handler
     */
    public final void startRequest(Destination destination, String optRetry,
                                             ResponseHandler sink) {
        assert (currentSink == null);
        ConnectRequest connect = new ConnectRequest(
                destination, sink, optRetry);
        // The connect request is encoded straight into the buffer, ahead of any queued frames.
        writePacket(new Frame(connect, null, (short) 0));
        this.currentSink = new ResponseTracker(sink);
    }


    /**
     * Clears the response sink
     */
    public final void clearSink() {
        currentSink = null;
    }

    /**
     * Marks the previous packet as acknowledged
     */
    public final void ackPending() {
        // Not bounded below; unmatched acknowledgements drive the count negative.
        pendingCount--;
    }

    /**
     * Updates the last activity timestamp of this packet queue
     */
    public final void touch() {
        this.lastActivityAt = Clock.currentTimeMillis();
    }

}
