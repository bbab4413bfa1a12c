/*
 * Keeps pending Frames in arrival order and hands out short sequence numbers. Frames are added
 * with enqueue and later found by matching their sequence in takeBySequence, which can also remove
 * them. nextSequence only counts upward and does not look at the queue.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Queue of dispatch jobs, looked up by their sequence number.
 */
public class DispatchJobQueue {

    private final LinkedList<Frame> jobs;
    private short sequenceCounter;

    public DispatchJobQueue() {
        jobs = new LinkedList<>();
        sequenceCounter = 0;
    }

    public final synchronized void enqueue(Frame frame) {
        jobs.add(frame);
    }

    public final boolean isEmpty() {
        return jobs.isEmpty();
    }

    public final Frame[] toArray() {
        return jobs.toArray(new Frame[0]);
    }

    /**
     * Linear scan that returns the first frame with a matching sequence. If nothing matches, it
     * throws with the counter value and the head frame.
     */
    public final synchronized Frame takeBySequence(short seq, boolean remove) {
        Iterator<Frame> i = jobs.iterator();
        for (; i.hasNext();) {
            Frame current = i.next();
            if (seq == current.getSequence()) {
                if (remove) i.remove();
                return current;
            }
        }
        assert !i.hasNext();
        throw new RuntimeException("Invalid sequence number " + seq + ", current: " + sequenceCounter + ", first on queue: "
                + peekFirst());
    }

    @Override
    public final String toString() {
        return "DispatchJobQueue[size=" + jobs.size() + "]";
    }

    private synchronized Frame peekFirst() {
        if (jobs.isEmpty()) return null;
        return jobs.getFirst();
    }

    public final short nextSequence() {
        // Post-increment returns the current value before counting. After 32767, the short wraps
        // to -32768.
        return sequenceCounter++;
    }
}
