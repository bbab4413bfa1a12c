/*
 * The client: one thread pumps the link (ConnectionManager) while callers queue frames through
 * writer. It connects when there is something to send, sends the connect request first, and hands a
 * ConnectionError to every Frame still waiting when the link fails (the queues then start afresh).
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLink {
    private static final Logger LOG = LoggerFactory.getLogger(ServerLink.class);

    private final WorkLock lock;
    private ConnectionManager manager;
    private WriteQueue queue;
    private DispatchJobQueue jobs;
    private ReadHandler reader;
    private Thread pumpThread;
    private volatile boolean stopped;

    protected final Writer writer = new Writer();

    public ServerLink(WorkLock lock) {
        this.lock = lock;
        reset();
    }

    /** Queues frames for the link. */
    public final class Writer {
        public void send(Stream message, Session session) {
            synchronized (lock) {
                Frame frame = new Frame(message, session, jobs.nextSequence());
                if (session != null) jobs.enqueue(frame);
                queue.enqueue(frame);
                lock.notifyAll();
            }
            if (manager != null) manager.wakeup();
        }
    }

    /** Starts the pump thread for the server the config names. */
    public final synchronized void start(ClientConfig config) {
        manager = new ConnectionManager(config);
        pumpThread = new Thread(this::pumpLoop, "ServerLink pump");
        pumpThread.setDaemon(true);
        pumpThread.start();
    }

    /** Stops the pump thread and closes the link. */
    public final synchronized void stop() throws InterruptedException {
        stopped = true;
        pumpThread.interrupt();
        manager.wakeup();
        pumpThread.join();
    }

    private void reset() {
        synchronized (lock) {
            queue = new WriteQueue(lock);
            jobs = new DispatchJobQueue();
            reader = new ReadHandler(queue, jobs);
        }
    }

    private void pumpLoop() {
        try {
            while (!stopped) {
                try {
                    synchronized (lock) {
                        while (!stopped && !manager.isBound() && !queue.hasPending()) lock.wait();
                    }
                    manager.getConnection(queue, reader);
                    manager.startConnect(queue, reader);
                    manager.pump();
                    synchronized (lock) {
                        if (!stopped && !queue.hasPending()) lock.wait(manager.timeUntilStale());
                    }
                    manager.disconnectIfStale();
                } catch (ConnectionError e) {
                    LOG.warn("Connection failed: {}", e.getMessage());
                    manager.disconnect();
                    Frame[] waiting;
                    synchronized (lock) {
                        waiting = jobs.toArray();
                        reset();
                    }
                    for (Frame frame : waiting) frame.dispatchError(e);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            manager.disconnect();
        }
    }
}
