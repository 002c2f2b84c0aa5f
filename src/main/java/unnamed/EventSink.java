package unnamed;

/**
 * Input-event listener. The last int argument of every call is the event time.
 */
public interface EventSink {
    void onEvent(int time);

    void onPair(int value, int time);

    void onRange(int action, int x, int y, int screenId, int time);

    void onDetail(int type, int code, int rawKey, int modifiers, int screenId, int time, String altChars);

    void onNamed(int type, String text, int time);

    void onStringEvent(String text, int time);

    void onFlag(boolean flag, int time);

    void onRangeAlt(int type, int width, int height, int screenId, int time);

    void onNamedAlt(String text, int time);
}
