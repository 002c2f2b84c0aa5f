package unnamed;

/**
 * The media handle as MediaPlayback implements it; the same type as Cursor2 and MediaHandle.
 */
public interface Target extends Cursor2 {
}
