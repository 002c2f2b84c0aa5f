package unnamed;

/**
 * The media handle a SessionFactory returns; the same type as ae.
 */
public interface Cursor2 extends ae {
}
