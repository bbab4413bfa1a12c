/*
 * Ties an outgoing Stream message to the Dispatcher awaiting its reply under one sequence number.
 * When a reply arrives, dispatch either reads a Response for error frames, or asks the message to
 * build a parsed reply and routes it to the dispatcher. dispatchError routes connection errors the
 * same way. For a TrackingDispatcher, the in-flight flag is updated after each delivery.
 */
package unnamed;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public final class Frame {
    private Stream message;
    private Dispatcher dispatcher;
    private final short sequence;

    public Frame(Stream message, Dispatcher dispatcher, short sequence) {
        this.dispatcher = dispatcher;
        this.message = message;
        this.sequence = sequence;
        Clock.tick();
    }

    public final short getSequence() {
        return sequence;
    }

    @Override
    public final String toString() {
        return "DispJob[seq=" + sequence + ", disp=" + dispatcher + "]";
    }

    public final Dispatcher getDispatcher() {
        return dispatcher;
    }

    public final Stream getMessage() {
        return message;
    }


    public final void dispatch(PingFrame pingFrame, ByteBuffer body, InetAddress source) {
        TrackingDispatcher tracking = null;
        if (dispatcher instanceof TrackingDispatcher) tracking = (TrackingDispatcher) dispatcher;

        // An error frame carries a Response. Only when that Response reports an error does it
        // become an ErrorInfo naming the source address; otherwise the dispatcher receives the
        // response directly.
        if (pingFrame.isError()) {
            Response response = Response.read(body);
            if (response.hasError()) {
                notifyError(new ErrorInfo("Got connection error from " + source, response));
            } else {
                dispatcher.handleResponse(response);
            }
        } else {
            try {
                ParsedMessage parsed = message.createResponse(body);
                parsed.dispatchTo(dispatcher);
            } catch (ClassCastException ex) {
                throw new RuntimeException("Could not dispatch " + pingFrame + ", " + BufferSerializer.dump(body), ex);
            }
        }
        // After delivery, in-flight takes the frame's isReply value. This also applies after an
        // error delivered through notifyError, which first sets it to false.
        if (tracking != null) tracking.setInFlight(pingFrame.isReply());
    }
    
    public final void dispatchError(ConnectionError error) {
        notifyError(error);
    }
    
    private void notifyError(ErrorInfo error) {
        // With no dispatcher, the error is dropped.
        if (dispatcher != null) {
            TrackingDispatcher tracking = null;
            if (dispatcher instanceof TrackingDispatcher) tracking = (TrackingDispatcher) dispatcher;

            dispatcher.handleError(error);
            if (tracking != null) tracking.setInFlight(false);
        }
    }
}
