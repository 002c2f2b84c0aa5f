package unnamed;

/**
 * Input-event listener. The last int argument of every call is the event time.
 */
public interface EventSink {
    void onTvOut(int time);

    void onBattery(int level, int time);

    void onPointer(int action, int x, int y, int screenId, int time);

    void onKey(int type, int code, int rawKey, int modifiers, int screenId, int time, String altChars);

    void onAppEvent(int type, String text, int time);

    void onSdInserted(String path, int time);

    void onNetwork(boolean connected, int time);

    void onResize(int type, int width, int height, int screenId, int time);

    void onSdRemoved(String path, int time);
}
