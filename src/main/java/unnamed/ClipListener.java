package unnamed;

/**
 * Called by ScreenHost.run when the active screen's stored video rectangle changes.
 */
public interface ClipListener {
    void onVideoRectChanged(Bounds videoRect);
}
