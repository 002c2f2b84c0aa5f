package unnamed;

import org.luaj.vm2.LuaValue;

/**
 * A Lua function run by the scheduler (schedule.queue, delay and repeated). It also holds the
 * colour rule of filled spans, foldColor.
 */
public final class ResultDispatcher implements Handler2 {
  private final LuaValue fn;

  public ResultDispatcher(LuaValue fn) {
    this.fn = fn;
  }

  /** Runs on the script thread; the scheduler passes no arguments. */
  @Override
  public final void handle(Object[] args) {
    fn.call();
  }

  /**
   * Folds a span command into its packed colour. Command 11 sets the colour; as for fonts, the
   * alpha byte is given inverted, so 0xRRGGBB is opaque. Every other command (the geometry)
   * leaves the colour as it is.
   */
  static int foldColor(int packed, int cmd, int value) {
    return cmd == 11 ? value ^ 0xFF000000 : packed;
  }
}
