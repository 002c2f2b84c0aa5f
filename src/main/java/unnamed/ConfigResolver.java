package unnamed;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * The functions of device.screen[1]. Op 1 is the screen's __index, which answers its width and
 * height; op 2 is setroot(drawable); op 3 is config(flags[, drawable]), which sets orientation
 * and full screen and may set a new root, returning the display's result code.
 */
final class ConfigResolver extends VarArgFunction {
  private final AnimatedScreen display;
  private final int op;

  ConfigResolver(AnimatedScreen display, int op) {
    this.display = display;
    this.op = op;
  }

  @Override
  public final Varargs invoke(Varargs args) {
    switch (op) {
      case 1: {
        String key = args.arg(2).tojstring();
        if (key.equals("width")) {
          return valueOf(display.getWidth());
        }
        if (key.equals("height")) {
          return valueOf(display.getHeight());
        }
        return NIL;
      }
      case 2:
        display.setRoot(PlatformLib.checkDrawable(args, 1));
        return NONE;
      case 3:
        return valueOf(display.configure(args.checkint(1), args.isnil(2) ? null : PlatformLib.checkDrawable(args, 2)));
    }
    return NONE;
  }
}
