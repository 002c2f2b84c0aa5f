package unnamed;

/**
 * Render host that AnimatedScreen.visitIndex asks to map an index and node.
 */
public interface IndexedScreen extends RenderHost {
    int indexFor(int index, Visitor node);
}
