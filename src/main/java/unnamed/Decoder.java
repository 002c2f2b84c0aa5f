package unnamed;

import org.luaj.vm2.LuaValue;

/**
 * The Lua callback of paint.decode. The image arrives on the decoder thread and is posted to the
 * scheduler; on the script thread it becomes a drawable placed at x,y, like paint.image's, and
 * the function gets fn(drawable, width, height), or fn(nil) when the data could not be decoded.
 */
final class Decoder implements Consumer, Handler2 {
  private final PlatformLib lib;
  private final LuaValue fn;
  private final Invoker scheduler;
  private final int x;
  private final int y;

  Decoder(PlatformLib lib, LuaValue fn, Invoker scheduler, int x, int y) {
    this.lib = lib;
    this.fn = fn;
    this.scheduler = scheduler;
    this.x = x;
    this.y = y;
  }

  @Override
  public final void accept(Object image, int width, int height) {
    scheduler.invoke(this, new Object[]{image, Integer.valueOf(width), Integer.valueOf(height)});
  }

  /** Runs on the script thread. */
  @Override
  public final void handle(Object[] args) {
    Object image = args[0];
    if (image == null) {
      fn.call(LuaValue.NIL);
      return;
    }
    RangeControl node = PlatformLib.getContext(lib).paintEngine.createImage(image);
    PlatformLib.resetPaintVars(0);
    PlatformLib.setPaintVarFor(lib, node, 0, LuaValue.valueOf(x), true, false);
    PlatformLib.setPaintVarFor(lib, node, 1, LuaValue.valueOf(y), true, false);
    Visitor drawable = PlatformLib.applyPaintVarsOf(lib, node);
    fn.call(LuaValue.userdataOf(drawable, PlatformLib.getPaintLib()), LuaValue.valueOf(((Integer) args[1]).intValue()),
      LuaValue.valueOf(((Integer) args[2]).intValue()));
  }
}
