package unnamed;

/** What a frame carries; sent in its header. */
public enum PayloadType {
    CONNECT, TEXT, FRAME
}
