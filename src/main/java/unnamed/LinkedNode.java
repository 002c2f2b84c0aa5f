package unnamed;

/**
 * An offscreen buffer: scenes are rendered into it and snapshotted as images.
 */
public interface LinkedNode {
    /**
     * A snapshot of the buffer as an image node.
     */
    Visitor toImage();

    /**
     * Renders the scene into the buffer.
     */
    void render(Visitor scene);
}
