package unnamed;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * A Lua callback for cache.* and schedule.gps. Each result is posted to the scheduler, so the
 * function runs on the script thread: cache writes give SUCCESS (0) or ERROR (-1) and the error
 * text, cache.get the data (or nil), cache.keys the array of keys, a gps fix a table with lat,
 * long, accuracy and t, and a gps failure nil and the message.
 */
public final class Callback implements CommandSink, GpsSink, Handler2 {
  private final LuaValue fn;
  private final Invoker scheduler;

  public Callback(LuaValue fn, Invoker scheduler) {
    this.fn = fn;
    this.scheduler = scheduler;
  }

  private void post(LuaValue[] args) {
    scheduler.invoke(this, args);
  }

  @Override
  public final void onSuccess() {
    post(new LuaValue[]{LuaValue.valueOf(0)});
  }

  @Override
  public final void onData(String key, ByteSlice data) {
    post(new LuaValue[]{data != null ? PlatformLib.toByteString(data) : LuaValue.NIL});
  }

  @Override
  public final void onKeys(String[] keys) {
    post(new LuaValue[]{PlatformLib.tableFromStrings(keys)});
  }

  @Override
  public final void onError(String error) {
    post(new LuaValue[]{LuaValue.valueOf(-1), LuaValue.valueOf(error)});
  }

  @Override
  public final void onFix(double lat, double lon, float accuracy, long timeMs) {
    LuaTable fix = new LuaTable();
    fix.set(PlatformLib.getLatKey(), LuaValue.valueOf(lat));
    fix.set(PlatformLib.getLongKey(), LuaValue.valueOf(lon));
    fix.set(PlatformLib.getAccuracyKey(), LuaValue.valueOf(accuracy));
    fix.set(PlatformLib.getTKey(), LuaValue.valueOf((double) timeMs));
    post(new LuaValue[]{fix});
  }

  @Override
  public final void onMessage(String text) {
    post(new LuaValue[]{LuaValue.NIL, LuaValue.valueOf(text)});
  }

  /** Runs on the script thread. */
  @Override
  public final void handle(Object[] args) {
    fn.invoke((LuaValue[]) args);
  }
}
