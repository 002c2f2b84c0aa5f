package unnamed;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * The Lua callback of one aio handle. Each event is posted to the scheduler as
 * fn(handle, code, ...), so the function runs on the script thread. Data is handed over one
 * delivery at a time: while one is still queued, onData refuses the next and returns the
 * pending delivery's Frame to wait on.
 */
public final class IdentityInfo implements RecordWriter, Handler2 {
  private final LuaValue fn;
  private final Invoker scheduler;
  /** The last DATA delivery posted. */
  private Frame pending;

  public IdentityInfo(LuaValue fn, Invoker scheduler) {
    this.fn = fn;
    this.scheduler = scheduler;
  }

  private Frame post(LuaValue[] args) {
    return scheduler.invoke(this, args);
  }

  private void post(Output o, int code) {
    post(PlatformLib.argsWithInt(o, PlatformLib.getAioLib(), code));
  }

  @Override
  public final void onOpened(Output o) {
    post(o, 6);
  }

  @Override
  public final synchronized Frame onData(Output o, byte[] b, int off, int len) {
    if (pending != null && !pending.isDone()) {
      return pending;
    }
    pending = post(new LuaValue[]{LuaValue.userdataOf(o, PlatformLib.getAioLib()), LuaValue.valueOf(1),
      LuaString.valueOf(b, off, len)});
    return null;
  }

  @Override
  public final void onEndOfData(Output o) {
    post(o, 8);
  }

  @Override
  public final void onWritten(Output o) {
    post(o, 7);
  }

  @Override
  public final void onSeeked(Output o, long pos) {
    post(PlatformLib.argsWithLong(o, PlatformLib.getAioLib(), 19, pos));
  }

  @Override
  public final void onSize(Output o, long size) {
    post(new LuaValue[]{LuaValue.userdataOf(o, PlatformLib.getAioLib()), LuaValue.valueOf(15),
      LuaValue.valueOf((double) size)});
  }

  @Override
  public final void onDir(Output o, String name) {
    post(PlatformLib.argsWithName(o, PlatformLib.getAioLib(), 3, name));
  }

  @Override
  public final void onFile(Output o, String name) {
    post(PlatformLib.argsWithName(o, PlatformLib.getAioLib(), 2, name));
  }

  /** DETAILS: an array of rows, each an array {name, size, "file"/"dir", mtime}. */
  @Override
  public final void onDetails(Output o, String[][] rows) {
    LuaTable table = new LuaTable(rows.length, 0);
    for (int i = 0; i < rows.length; i++) {
      table.set(i + 1, PlatformLib.tableFromStrings(rows[i]));
    }
    post(new LuaValue[]{LuaValue.userdataOf(o, PlatformLib.getAioLib()), LuaValue.valueOf(9), table});
  }

  @Override
  public final void onCreated(Output o) {
    post(o, 21);
  }

  @Override
  public final void onRemoved(Output o) {
    post(o, 20);
  }

  @Override
  public final void onHttpResponse(Output o, int status, String[][] headers) {
    post(PlatformLib.argsWithInts(o, PlatformLib.getAioLib(), 10, status));
    post(new LuaValue[]{LuaValue.userdataOf(o, PlatformLib.getAioLib()), LuaValue.valueOf(11),
      PlatformLib.tableFromPairs(headers)});
  }

  @Override
  public final void onResult(Output o, int code, String msg) {
    if (code == 0) {
      post(o, 4);
    } else {
      post(PlatformLib.argsWithIntAndName(o, PlatformLib.getAioLib(), -1, code, msg));
    }
  }

  @Override
  public final void onClosed(Output o) {
    post(o, 0);
  }

  @Override
  public final void messageSent(Output o) {
    post(o, 4);
  }

  /** Runs on the script thread. */
  @Override
  public final void handle(Object[] args) {
    fn.invoke((LuaValue[]) args);
  }
}
