package unnamed;

/** The monitor of a WriteQueue and its pump; whoever waits on it is woken when a command goes out. */
public class WorkLock {
    public void onCommand() {
        synchronized (this) {
            notifyAll();
        }
    }
}
