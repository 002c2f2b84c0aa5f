package unnamed;

/**
 * Event relay: turns app and device notices into calls on its listener.
 */
public interface ControlPort {
    void reset();

    void setEnabled(boolean enabled);

    void setFlags(int flags);

    void setListener(EventSink sink);

    void sendCommand(String command);

    void setName(String name);

    void setRegion(int kind, int first, int second, int third);

    /**
     * True while the app is in the foreground.
     */
    boolean isEnabled();
}
