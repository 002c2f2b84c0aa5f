package unnamed;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * The Lua event handler (event.sethandler). Each input or device event becomes an event table
 * with its code and time t, which is posted to the scheduler so that the handler runs on the
 * script thread; event.post queues its tables the same way.
 */
public final class EventHandler implements EventSink, Handler2 {
  /** The Lua function events go to; null (event.sethandler(nil)) drops them. */
  public LuaValue handler;
  private final Invoker scheduler;

  public EventHandler(Invoker scheduler) {
    this.scheduler = scheduler;
  }

  private static LuaTable event(int code, int time) {
    LuaTable t = new LuaTable();
    t.set(PlatformLib.getCodeKey(), LuaValue.valueOf(code));
    t.set(PlatformLib.getTKey(), LuaValue.valueOf(time));
    return t;
  }

  private void post(LuaTable t) {
    scheduler.invoke(this, new LuaValue[]{t});
  }

  /** TV_OUT changed. */
  @Override
  public final void onTvOut(int time) {
    post(event(37, time));
  }

  /** BATTERY, with its level. */
  @Override
  public final void onBattery(int level, int time) {
    LuaTable t = event(35, time);
    t.set(PlatformLib.getLevelKey(), LuaValue.valueOf(level));
    post(t);
  }

  /** POINTER_PRESSED, POINTER_RELEASED or POINTER_DRAGGED at x,y. */
  @Override
  public final void onPointer(int action, int x, int y, int screenId, int time) {
    LuaTable t = event(action, time);
    t.set(PlatformLib.getXKey(), LuaValue.valueOf(x));
    t.set(PlatformLib.getYKey(), LuaValue.valueOf(y));
    t.set(PlatformLib.getScreenIdKey(), LuaValue.valueOf(screenId));
    post(t);
  }

  /**
   * KEY_PRESSED or KEY_RELEASED. The key is the code, unless device.keymap maps the raw key to
   * another; modifier bit 1 is shift, 2 alt and 4 ctrl.
   */
  @Override
  public final void onKey(int type, int code, int rawKey, int modifiers, int screenId, int time, String altChars) {
    LuaTable t = event(type, time);
    LuaValue key = PlatformLib.getKeymap().get(rawKey);
    t.set(PlatformLib.getKeyField(), key.isnil() ? LuaValue.valueOf(code) : key);
    t.set(PlatformLib.getRawKey(), LuaValue.valueOf(rawKey));
    t.set(PlatformLib.getShiftKey(), LuaValue.valueOf((modifiers & 1) != 0));
    t.set(PlatformLib.getAltKey(), LuaValue.valueOf((modifiers & 2) != 0));
    t.set(PlatformLib.getCtrlKey(), LuaValue.valueOf((modifiers & 4) != 0));
    t.set(PlatformLib.getScreenIdKey(), LuaValue.valueOf(screenId));
    if (altChars != null) {
      t.set(PlatformLib.getAltCharsKey(), LuaValue.valueOf(altChars));
    }
    post(t);
  }

  /** APP_BACKGROUND, APP_FOREGROUND, OPEN_URL (the url) or PUSH_RECEIVED (the message). */
  @Override
  public final void onAppEvent(int type, String text, int time) {
    LuaTable t = event(type, time);
    if (text != null) {
      t.set("text", LuaValue.valueOf(text));
    }
    post(t);
  }

  /** SD_INSERTED at a device path. */
  @Override
  public final void onSdInserted(String path, int time) {
    postDevPath(6, path, time);
  }

  /** NETWORK, connected or not. */
  @Override
  public final void onNetwork(boolean connected, int time) {
    LuaTable t = event(36, time);
    t.set(PlatformLib.getConnectedKey(), LuaValue.valueOf(connected));
    post(t);
  }

  /** SCREEN_RESIZED to width x and height y. */
  @Override
  public final void onResize(int type, int width, int height, int screenId, int time) {
    onPointer(type, width, height, screenId, time);
  }

  /** SD_REMOVED from a device path. */
  @Override
  public final void onSdRemoved(String path, int time) {
    postDevPath(7, path, time);
  }

  private void postDevPath(int code, String path, int time) {
    LuaTable t = event(code, time);
    t.set(PlatformLib.getDevPathKey(), LuaValue.valueOf(path));
    post(t);
  }

  /** Runs on the script thread: hands the event table to the handler. */
  @Override
  public final void handle(Object[] args) {
    LuaValue fn = handler;
    if (fn != null) {
      fn.call((LuaValue) args[0]);
    }
  }
}
