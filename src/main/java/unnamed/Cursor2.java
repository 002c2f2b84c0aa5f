package unnamed;

/**
 * The media handle a SessionFactory returns; the same type as MediaHandle.
 */
public interface Cursor2 extends MediaHandle {
}
