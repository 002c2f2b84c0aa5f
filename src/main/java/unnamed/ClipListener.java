package unnamed;

/**
 * Called by ScreenHost.run when the active screen's stored clip object changes.
 */
public interface ClipListener {
    void onClipChanged(Bounds clip);
}
