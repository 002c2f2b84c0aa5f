package unnamed;

/**
 * Render host that AnimatedScreen.configure asks to apply the configuration flags and a new root.
 */
public interface IndexedScreen extends RenderHost {
    int configure(int flags, Visitor root);
}
