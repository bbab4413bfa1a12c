package unnamed;

/** A Dispatcher told whether more replies to its request are to come. */
public interface TrackingDispatcher extends Dispatcher {
    void setInFlight(boolean inFlight);
}
