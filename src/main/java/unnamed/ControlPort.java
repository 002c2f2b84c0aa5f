package unnamed;

/**
 * Event relay: turns app and device notices into calls on its listener.
 */
public interface ControlPort {
    void tvOutChanged();

    void networkChanged(boolean connected);

    void batteryChanged(int level);

    void setListener(EventSink sink);

    void sdRemoved(String path);

    void sdInserted(String path);

    void screenResized(int kind, int width, int height, int screenId);

    /**
     * True while the app is in the foreground.
     */
    boolean isForeground();
}
