package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What a caller hands in with a request to get its replies: messages, Responses and ErrorInfos, in order. */
public class Session implements Dispatcher {
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();

    @Override
    public void handleMessage(ParsedMessage message) {
        replies.add(message);
    }

    @Override
    public void handleResponse(Response response) {
        replies.add(response);
    }

    @Override
    public void handleError(ErrorInfo error) {
        replies.add(error);
    }

    /** The next reply, or null when none came within the timeout. */
    public Object poll(long timeoutMillis) throws InterruptedException {
        return replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
