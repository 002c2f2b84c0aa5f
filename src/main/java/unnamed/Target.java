package unnamed;

/**
 * The media handle as MediaPlayback implements it; the same type as Cursor2 and ae.
 */
public interface Target extends Cursor2 {
}
