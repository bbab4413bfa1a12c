package unnamed;

/** A received message that can be handed to the Dispatcher awaiting it. */
public interface ParsedMessage {
    default void dispatchTo(Dispatcher dispatcher) {
        dispatcher.handleMessage(this);
    }
}
