package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.SneakyThrows;

/**
 * a background dns lookup via {@link InetAddress#getAllByName(String)}
 *
 */
public final class DnsLookup extends Thread {

    /**
     * internal signaling lock for the dns lookup queue
     */
    private static final Object lock = new Object();

    /**
     * contains the current dns lookup queue - all modifications to this chain must be lock'ed
     */
    private static DnsLookup head;

    /**
     * Inputs and results of one lookup; the worker thread writes address or failure, then notifies
     * waiters on this instance.
     */
    private String    hostname;
    private InetAddress address;
    private UnknownHostException failure;

    /**
     * when this lookup expires
     */
    private long      expiry;

    /**
     * when this lookup was started
     */
    private long      startedAt;

    private DnsLookup next;

    /**
     * Creates a new background dns lookup
     *
     * @param hostname the hostname to resolve to an ip address
     */
    public DnsLookup(String hostname) {
        this.hostname = hostname;
        long now = Clock.currentTimeMillis();
        this.startedAt = now;
        // Expires 180000 ms (3 minutes) after creation; a successful lookup adds 3600000 ms, so a
        // resolved entry lives 63 minutes in all.
        this.expiry = now + 180000L;
        // Enqueueing from the constructor starts this instance as the worker thread when the queue
        // is empty.
        enqueue(this);
    }

    /**
     * Enqueues a new lookup into the existing lookup queue
     *
     * @param lookup to enqueue
     */
    private static void enqueue(DnsLookup lookup) {
        synchronized (lock) {
            // The queue is a singly linked chain walked to its tail under the lock, so appending
            // costs time linear in the queue length.
            if (DnsLookup.head != null) {
                DnsLookup tail = DnsLookup.head;
                while (tail.next != null) tail = tail.next;
                tail.next = lookup;
            } else {
                DnsLookup.head = lookup;
                // Daemon so a pending lookup never keeps the JVM alive.
                DnsLookup.head.setDaemon(true);
                DnsLookup.head.start(); // first element, start worker
            }
        }
    }

    /**
     * Fetches the next element from the lookup queue, terminates worker if {@code null} is returned
     *
     * @param lookup the current lookup or {@code null} on first call
     * @return the next lookup or {@code null}
     */
    private static DnsLookup dequeueNext(DnsLookup lookup) {
        synchronized (DnsLookup.lock) {
            if (lookup == null) return DnsLookup.head;
            // Clearing head under the same lock as enqueue means a later enqueue sees an empty
            // queue and starts a fresh worker, so no lookup is stranded after the worker exits.
            if (lookup.next == null) {
                DnsLookup.head = null;
                return null;
            }
            return lookup.next;
        }
    }

    @Override
    public final void run() {
        // One worker drains every lookup queued behind it, including ones appended while it runs.
        for (DnsLookup current = dequeueNext(null); current != null; current = DnsLookup.dequeueNext(current)) {
            try {
                InetAddress[] allByName = InetAddress.getAllByName(current.hostname);
                if (allByName.length == 1) current.address = allByName[0];
                else
                    current.address = allByName[Math.abs((int) (Clock.currentTimeMillis() % allByName.length))];
                current.expiry += 3600000L;
            } catch (UnknownHostException e) {
                current.failure = e;
            }
            // Waiters block in awaitAddress on the instance monitor, so the notification must
            // happen while holding it.
            synchronized (current) {
                current.notifyAll(); // signal other threads, we're done
            }
        }
    }

    public final boolean isExpired() {
        return (Clock.currentTimeMillis() > expiry);
    }

    /**
     * Bounded waiting period for a lookup to finish
     *
     * @param timeout not used, the wait always ends 3000 ms after the lookup was started
     * @return the resolved address
     * @throws UnknownHostException if the lookup failed or did not return within 3000 ms of its start
     */
    @SneakyThrows
    public synchronized final InetAddress awaitAddress(final int timeout) throws UnknownHostException {
        // The 3000 ms budget counts from construction, not from this call; calling later than 3 s
        // after start fails at once unless the result is already in.
        int remaining = (int) (3000 - (Clock.currentTimeMillis() - this.startedAt));
        while (remaining > 0 && address == null && failure == null) {
            long start = Clock.currentTimeMillis();
            wait(remaining);
            // Subtract the real time slept so spurious or early wakeups do not extend the total
            // wait.
            remaining -= (Clock.currentTimeMillis() - start);
        }
        if (address != null) return address;
        if (failure != null) throw failure;
        // Reached only when the budget ran out with neither address nor failure set.
        throw new UnknownHostException("dns lookup for "
                                       + hostname
                                       + " did not return after "
                                       + (Clock.currentTimeMillis() - startedAt)
                                       + "ms");
    }

}
