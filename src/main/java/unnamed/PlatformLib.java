/*
 * Implements a set of native Lua library functions on a single VarArgFunction subclass, where each
 * registered instance carries a numeric id that invoke switches on. init fills the root table with
 * the device, event, schedule, paint, aio, cache, media and util tables, then removes a few math
 * and package entries and dofile. Each branch checks its Lua arguments and then hands off to a
 * runtime service reached through context, such as the paint engine, scheduler, async I/O, cache,
 * media, device or codec. Handles that come back are wrapped as userdata whose metatable indexes
 * the matching library table. Paint ops share static state: each one resets a counter, records
 * paint-variable bindings, and then binds them onto the node it built.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import org.luaj.vm2.*;
import org.luaj.vm2.lib.*;

public final class PlatformLib extends VarArgFunction {
  /**
   * Class objects used for checkuserdata type checks, filled lazily by the first helper or branch
   * that needs one. Every instance shares them because they are static.
   */
  private static Class fontClass;
  private static Class drawableClass;
  private static Class paintVarClass;
  private static Class imageClass;
  private static Class bufferClass;
  private static Class streamClass;
  private static Class timerClass;
  private static Class mediaHandleClass;
  /**
   * Metatables built by wrapLib in init whose __index is the matching library table. userdataOf
   * attaches them, so a call like handle:close() on a returned handle resolves to that library's
   * function.
   */
  private static LuaTable aioLib;
  private static LuaTable mediaLib;
  private static LuaTable paintLib;
  private static LuaTable textMeasureLib;
  private static LuaTable scheduleLib;
  /**
   * Root table stored by init before any function is registered. Each instance copies it into env
   * in the constructor, and id 62 looks up print through it.
   */
  private static LuaValue globals;
  /**
   * Single handler shared by every instance and created in init. sethandler (id 3) swaps its
   * function, and post (id 4) dispatches events to it through the scheduler.
   */
  private static EventHandler eventHandler;
  /**
   * Interned key strings used to read and fill event, option and paint tables. The static getters
   * below hand some of them to other classes so the same LuaString instances are reused.
   */
  private static final LuaString codeKey = LuaString.valueOf("code");
  private static final LuaString xKey = LuaString.valueOf("x");
  private static final LuaString yKey = LuaString.valueOf("y");
  private static final LuaString keyKey = LuaString.valueOf("key");
  private static final LuaString rawKeyKey = LuaString.valueOf("rawkey");
  private static final LuaString altKey = LuaString.valueOf("alt");
  private static final LuaString shiftKey = LuaString.valueOf("shift");
  private static final LuaString ctrlKey = LuaString.valueOf("ctrl");
  private static final LuaString screenIdKey = LuaString.valueOf("screenid");

  static {
    LuaString.valueOf("angle");
    LuaString.valueOf("magnitude");
  }

  private static final LuaString tKey = LuaString.valueOf("t");
  private static final LuaString altCharsKey = LuaString.valueOf("altchars");
  private static final LuaString levelKey = LuaString.valueOf("level");
  private static final LuaString devPathKey = LuaString.valueOf("devpath");
  private static final LuaString latKey = LuaString.valueOf("lat");
  private static final LuaString longKey = LuaString.valueOf("long");
  private static final LuaString accuracyKey = LuaString.valueOf("accuracy");

  static {
    LuaString.valueOf("on");
  }

  private static final LuaString connectedKey = LuaString.valueOf("connected");
  private static final LuaString iKey = LuaString.valueOf("i");
  private static final LuaString i0Key = LuaString.valueOf("i0");
  private static final LuaString i1Key = LuaString.valueOf("i1");
  private static final LuaString nKey = LuaString.valueOf("n");
  private static final LuaString packageKey = LuaString.valueOf("_PACKAGE");
  private static final LuaString flagsKey = LuaString.valueOf("FLAGS");
  private static final LuaString loopKey = LuaString.valueOf("loop");
  private static final LuaString cvelKey = LuaString.valueOf("cvel");
  private static final LuaString textKey = LuaString.valueOf("text");
  private static final LuaString apnKey = LuaString.valueOf("apn");
  private static final LuaString apnUsernameKey = LuaString.valueOf("apn_username");
  private static final LuaString apnPasswordKey = LuaString.valueOf("apn_password");
  private static final LuaString proxyKey = LuaString.valueOf("proxy");
  private static final LuaString proxyHostKey = LuaString.valueOf("proxy_host");
  private static final LuaString proxyPortKey = LuaString.valueOf("proxy_port");
  private static final LuaString netInterfaceKey = LuaString.valueOf("netinterface");
  private static final LuaString tvoutKey = LuaString.valueOf("tvout");
  private static final LuaString bufferKey = LuaString.valueOf("buffer");
  private static final LuaString licenseKey = LuaString.valueOf("license");
  private static final LuaString policyKey = LuaString.valueOf("policy");
  private static final LuaString serverTimeKey = LuaString.valueOf("servertime");
  /**
   * Published as device.keymap and through getKeymap. Nothing in this class adds entries to it.
   */
  private static final LuaTable keymap = new LuaTable();
  /**
   * Joins repeated header values in tableFromPairs: a newline followed by a space.
   */
  private static LuaString separator = LuaString.valueOf("\n ");
  /**
   * Shared by every PlatformLib instance. Each paint op resets it, records entries in
   * paintVarCommands and paintVars, and applyPaintVars then consumes and resets it. Resetting after
   * the recording starts would drop entries, and skipping the reset would carry over entries from
   * an earlier op.
   */
  private static int paintVarCount = 0;
  /**
   * Parallel arrays with capacity 12. Position i holds the command slot and the variable of the
   * i-th recorded binding, and setPaintVarValue raises an error on a 13th.
   */
  private static int[] paintVarCommands = new int[12];
  private static Slot[] paintVars = new Slot[12];
  /**
   * Scratch list of drawables reused by buildPaintFromTable, which empties it before and after
   * each use.
   */
  private static Vector tempArgs = new Vector<>();
  /**
   * name is shown by toString and in error messages. id picks the branch in invoke, and context is
   * the runtime whose services every branch calls.
   */
  private final String name;
  private final int id;
  private final LocationResult context;

  /**
   * env is taken from the static globals, which init assigns before it registers the first
   * function, so every registered function shares that environment.
   */
  private PlatformLib(LocationResult context, String name, int id) {
    this.name = name;
    this.id = id;
    this.context = context;
    env = globals;
  }

  /**
   * Clears the shared paint-variable count, ignores its argument and always returns 0.
   */
  static int resetPaintVars(int ignored) {
    paintVarCount = 0;
    return 0;
  }

  /**
   * A nil argument keeps defaultValue, so a default of -1 makes the argument effectively required.
   * A non-int value is rejected unless acceptNonInt is set, in which case it is converted with
   * toint. Any negative result raises an argument error.
   */
  private static int optNonNegativeInt(Varargs args, int index, int defaultValue, boolean acceptNonInt) {
    // A nil or missing argument yields null here, so defaultValue is left as passed.
    LuaValue value = args.optnumber(index, null);

    if (value != null) {
      // Example: 2.7 with acceptNonInt becomes 2, while 2.7 without it is replaced by -1 below.
      if (value.isint() || acceptNonInt) {
        defaultValue = value.toint();
      } else {
        // Forcing -1 routes a non-integer into the same argument error as a negative value.
        defaultValue = -1;
      }
    }

    if (defaultValue < 0) {
      argerror(index, "expected nil or non-negative int");
    }

    return defaultValue;
  }

  // Returns the plain int argument, or records a paint variable for the slot and returns 1.
  private static int collectPaintVar(Varargs args, int index, int command, int[] commands, Slot[] vars) {
    int result;
    if (args.isnil(index)) {
      // Nil records nothing and gives 0 to the caller, so a nil clip width becomes 0 in id 14.
      result = 0;
    } else if (args.isuserdata(index)) {
      Class varClass;
      if (paintVarClass == null) {
        varClass = Slot.class;
        paintVarClass = varClass;
      } else {
        varClass = paintVarClass;
      }

      Slot var = (Slot) args.checkuserdata(index, varClass);
      // The last cell of commands is the running entry count, so a five-cell array holds up to
      // four entries in cells 0 to 3. Example: the first userdata goes to position 0 and the count
      // becomes 1.
      int countIndex = commands.length - 1;
      int position = commands[countIndex];
      commands[countIndex] = position + 1;
      commands[position] = command;
      vars[position] = var;
      result = 1;
    } else {
      result = args.checkint(index);
    }

    return result;
  }

  private Visitor applyPaintVars(RangeControl node) {
    // The count is read before the reset so the bindings recorded by the current op are passed to
    // bindVars, and the reset keeps them from leaking into the next op.
    int count = paintVarCount;
    Visitor result;

    if (count > 0) {
      paintVarCount = 0;
      result = context.paintEngine.bindVars(node, paintVarCommands, paintVars, count);
    } else {
      // With nothing recorded, the node is returned as is and no binding wrapper is made.
      result = node;
    }

    return result;
  }

  /**
   * Raises a Lua argument error unless the argument is Visitor userdata. The type check also
   * accepts subclasses.
   */
  static Visitor checkDrawable(Varargs args, int index) {
    Class type;
    if (drawableClass == null) {
      type = Visitor.class;
      drawableClass = type;
    } else {
      type = drawableClass;
    }

    return (Visitor) args.checkuserdata(index, type);
  }

  /**
   * Static bridges that give other classes access to this instance's private paint-variable logic
   * and its runtime.
   */
  static Visitor applyPaintVarsOf(PlatformLib lib, RangeControl node) {
    return lib.applyPaintVars(node);
  }

  static LocationResult getContext(PlatformLib lib) {
    return lib.context;
  }

  /**
   * Builds a Lua string from the slice's bytes between offset and offset plus length.
   */
  static LuaString toByteString(ByteSlice slice) {
    return LuaString.valueOf(slice.data, slice.offset, slice.length);
  }

  static LuaTable getPaintLib() {
    return paintLib;
  }

  /**
   * Builds a 1-based array table, so an empty array yields an empty table.
   */
  static LuaTable tableFromStrings(String[] strings) {
    int length = strings.length;
    LuaTable table = new LuaTable(length, 0);

    for (int i = 0; i < length; i++) {
      table.set(i + 1, LuaString.valueOf(strings[i]));
    }

    return table;
  }

  /**
   * A null handle becomes nil. Otherwise the handle becomes userdata with the media metatable, so
   * method calls on it reach the media library. The three helpers below do the same with the aio,
   * paint and schedule metatables.
   */
  private static LuaValue wrapMediaHandle(MediaHandle player) {
    return player != null ? userdataOf(player, mediaLib) : NIL;
  }

  private static LuaValue wrapStream(Output stream) {
    return stream != null ? userdataOf(stream, aioLib) : NIL;
  }

  private static LuaValue wrapDrawable(Object drawable) {
    return drawable != null ? userdataOf(drawable, paintLib) : NIL;
  }

  private static LuaValue wrapTimer(Frame timer) {
    return timer != null ? userdataOf(timer, scheduleLib) : NIL;
  }

  // Builds a table of lower-cased keys; repeated keys are joined with the separator.
  static LuaValue tableFromPairs(String[][] pairs) {
    LuaValue result;
    // A null array returns nil rather than an empty table.
    if (pairs == null) {
      result = NIL;
    } else {
      int length = pairs.length;
      LuaTable table = new LuaTable(length, 0);

      for (int i = 0; i < length; i++) {
        // Entries that are null or have fewer than two strings are skipped without error.
        if (pairs[i] != null && pairs[i].length >= 2) {
          // Keys are lower-cased, so "Set-Cookie" = "a" followed by "set-cookie" = "b" yields one
          // key "set-cookie" holding "a\n b". The earlier value always comes first.
          String key = pairs[i][0].toLowerCase();
          LuaValue value = LuaString.valueOf(pairs[i][1]);
          LuaValue existing = table.get(key);
          if (!existing.isnil()) {
            value = existing.concat(separator.concat(value));
          }

          table.set(key, value);
        }
      }

      result = table;
    }

    return result;
  }

  /**
   * Nil arguments are skipped, and every other argument must be a Visitor userdata.
   */
  private static Vector collectArgs(Varargs args, int start, Vector target) {
    // Arguments are scanned from 1 whatever start is. Math.max keeps at least one pass, and a
    // missing argument reads as nil and is skipped.
    int count = Math.max(1, args.narg());
    target.ensureCapacity(count + 1 - start);

    for (int i = 1; i <= count; i++) {
      if (!args.arg(i).isnil()) {
        target.addElement(checkDrawable(args, i));
      }
    }

    return target;
  }

  /**
   * Turns a value error into a LuaError that names the table field, for example "field n:
   * expecting Paint Variable or number, was boolean".
   */
  private void setPaintVar(RangeControl node, int command, LuaString field, LuaValue value, boolean allowNil, boolean asVariable) {
    try {
      setPaintVarValue(node, command, value, allowNil, asVariable);
    } catch (IllegalArgumentException e) {
      throw new LuaError("field " + field + ": " + e.getMessage());
    }
  }

  /**
   * Applies one value to a node slot. A number either goes straight onto the node or becomes a new
   * variable. A Slot userdata is recorded as is, and nil is accepted only when allowNil is set.
   * Recorded entries take effect only when applyPaintVars runs later.
   */
  private void setPaintVarValue(RangeControl node, int command, LuaValue value, boolean allowNil, boolean asVariable) {
    Slot var = null;
    LuaValue resolved;
    // strings that convert to numbers are used as numbers
    if (value.type() != TSTRING || (resolved = value.tonumber()).isnil()) {
      resolved = value;
    }

    int type = resolved.type();
    if (type == TNUMBER) {
      // Numbers are truncated toward zero, so 3.9 becomes 3 and -2.5 becomes -2.
      int number = (int) resolved.todouble();
      // With asVariable, a number makes a new paint variable holding it, recorded like a userdata.
      // Without it, the number is applied to the node slot directly and nothing is recorded.
      if (asVariable) {
        var = context.paintEngine.createVar(number);
      } else {
        node.applyCommand(command, number);
      }
    } else if (type == TUSERDATA) {
      Object userdata = resolved.touserdata();
      if (!(userdata instanceof Slot)) {
        throw new IllegalArgumentException("expecting Paint Variable or number, was " + userdata.getClass());
      }

      var = (Slot) userdata;
    } else if (type != TNIL) {
      throw new IllegalArgumentException("expecting Paint Variable or number, was " + resolved.typename());
    } else if (!allowNil) {
      throw new IllegalArgumentException("expecting Paint Variable or number, was nil");
    }

    if (var != null) {
      // The position is the count before the increment, so entries fill cells 0 to 11. The 13th
      // entry raises before it can write past the arrays.
      int position = paintVarCount++;
      if (paintVarCount > 12) {
        throw new IllegalArgumentException("Too many paint variables in one PaintOp");
      }

      paintVarCommands[position] = command;
      paintVars[position] = var;
    }

  }

  /**
   * Same as setPaintVarValue without variable creation. Errors are reported as "bad argument #n:
   * ..." using the argument index.
   */
  private void setPaintArg(RangeControl node, int command, Varargs args, int index, boolean allowNil) {
    try {
      setPaintVarValue(node, command, args.arg(index), allowNil, false);
    } catch (IllegalArgumentException e) {
      throw new LuaError("bad argument #" + index + ": " + e.getMessage());
    }
  }

  public static void init(LuaValue rootTable, LocationResult runtime) {
    // globals is assigned before the first register call because every constructor reads it into
    // env.
    globals = rootTable;
    register(rootTable, runtime, "init", 0);
    register(rootTable, runtime, "resource", 1);
    LuaTable lib = new LuaTable();
    rootTable.set("device", lib);
    SystemProperties props = SystemProperties.INSTANCE;
    // Each device property can be overridden by SystemProperties under the same key. A property is
    // left out when both the override and the default are null.
    putIfNotNull(props, lib, "hardware", runtime.device.hardware());
    putIfNotNull(props, lib, "firmware", runtime.device.firmware());
    putIfNotNull(props, lib, "platform", runtime.device.platform() + "/" + runtime.device.platformVersion() + "/" + "2.5.84");
    putIfNotNull(props, lib, "sysapi", "2.5");
    putIfNotNull(props, lib, "vm", "luajvm2-0.0");
    putIfNotNull(props, lib, "app", runtime.device.app());
    putIfNotNull(props, lib, "player", runtime.device.player());
    putIfNotNull(props, lib, "manufacturer", runtime.device.manufacturer());
    LuaTable meta = tableOf();
    // device.screen[1] is a proxy table. Reads of keys it lacks go through ConfigResolver mode 1,
    // and setroot and config are resolver modes 2 and 3.
    meta.rawset(INDEX, new ConfigResolver(runtime.display, 1));
    LuaTable proxy = tableOf();
    proxy.setmetatable(meta);
    proxy.set("setroot", new ConfigResolver(runtime.display, 2));
    proxy.set("config", new ConfigResolver(runtime.display, 3));
    LuaTable screens = new LuaTable();
    screens.set(1, proxy);
    lib.set("screen", screens);
    // credentials is an empty table whose metatable's __index is function 100. The first read of a
    // key looks up the identity and rawsets it, so later reads of that key bypass the function.
    LuaTable credentialsIndex = new LuaTable(0, 1);
    register(credentialsIndex, runtime, "__index", 100);
    meta = tableOf();
    meta.setmetatable(credentialsIndex);
    lib.set("credentials", meta);
    lib.set("keymap", keymap);
    register(lib, runtime, "availmem", 97);
    register(lib, runtime, "battery", 95);
    register(lib, runtime, "getmode", 94);
    // haptic shares id 109 with the two menu entries registered below, and that branch returns nil
    // without reading any argument.
    register(lib, runtime, "haptic", 109);
    register(lib, runtime, "hasclass", 90);
    register(lib, runtime, "network", 91);
    register(lib, runtime, "promptuser", 92);
    register(lib, runtime, "setmenus", 102);
    register(lib, runtime, "showkeyboard", 93);
    register(lib, runtime, "signallevel", 96);
    register(lib, runtime, "totalmem", 98);
    register(lib, runtime, "browser", 99);
    register(lib, runtime, "vibrate", 101);
    register(lib, runtime, "tvout", 108);
    // These constants match what the branches test. For example, getmode (94) accepts only 2 and
    // 3, and network (91) treats 0 as active only and anything else as all.
    lib.set("AUTO_ORIENTATION", 3);
    lib.set("LANDSCAPE", 1);
    lib.set("PORTRAIT", 2);
    lib.set("SCREEN_NORMAL", 4);
    lib.set("SCREEN_FULL", 8);
    lib.set("MENU_SEPARATOR", 1);
    lib.set("MODE_AIRPLANE", 2);
    lib.set("MODE_SILENT", 3);
    lib.set("NETWORK_ACTIVE", 0);
    lib.set("NETWORK_ALL", 1);
    meta = tableOf();
    // paths uses the same lazy-caching pattern as credentials, through function 103.
    register(meta, runtime, "__index", 103);
    proxy = tableOf();
    proxy.setmetatable(meta);
    lib.set("paths", proxy);
    register(lib, runtime, "gps", 104);
    register(lib, runtime, "upgrade", 105);
    register(lib, runtime, "caps", 107);
    register(lib, runtime, "pushregister", 106);
    meta = new LuaTable();
    register(meta, runtime, "addmenu", 109);
    register(meta, runtime, "removemenu", 109);
    lib.set("sprintpcs", meta);
    lib = new LuaTable();
    rootTable.set("event", lib);
    register(lib, runtime, "mainloop", 2);
    register(lib, runtime, "isforeground", 29);
    register(lib, runtime, "sethandler", 3);
    register(lib, runtime, "post", 4);
    lib.set("KEY_PRESSED", 1);
    lib.set("KEY_RELEASED", 2);
    lib.set("POINTER_PRESSED", 3);
    lib.set("POINTER_RELEASED", 4);
    lib.set("POINTER_DRAGGED", 5);
    lib.set("SD_INSERTED", 6);
    lib.set("SD_REMOVED", 7);
    lib.set("TOUCH_DOWN", 8);
    lib.set("TOUCH_UP", 9);
    lib.set("TOUCH_MOVE", 10);
    lib.set("BACKLIGHT", 11);
    lib.set("GESTURE_SWIPE", 64);
    lib.set("SCREEN_ADDED", 16);
    lib.set("SCREEN_ENABLED", 17);
    lib.set("SCREEN_DISABLED", 18);
    lib.set("SCREEN_RESIZED", 19);
    lib.set("APP_FOREGROUND", 33);
    lib.set("APP_BACKGROUND", 32);
    lib.set("OPEN_URL", 34);
    lib.set("BATTERY", 35);
    lib.set("NETWORK", 36);
    lib.set("TV_OUT", 37);
    lib.set("PUSH_RECEIVED", 38);
    lib.set("RETURN", 13);
    lib.set("BACKSPACE", 8);
    lib.set("CLEAR", 127);
    lib.set("UP", -1);
    lib.set("DOWN", -2);
    lib.set("LEFT", -3);
    lib.set("RIGHT", -4);
    lib.set("SOFTMIDDLE", -5);
    lib.set("SOFTLEFT", -6);
    lib.set("SOFTRIGHT", -7);
    lib.set("MENU", -9);
    lib.set("MUTE", -8);
    lib.set("HOME", -12);
    lib.set("ANSWER", -10);
    lib.set("HANGUP", -11);
    lib.set("VOLUMEUP", -13);
    lib.set("VOLUMEDOWN", -14);
    lib.set("SEARCH", -15);
    // Created once per init and bound to the runtime scheduler. A second init replaces it and
    // drops the previously set handler.
    eventHandler = new EventHandler(runtime.scheduler);
    lib = new LuaTable();
    rootTable.set("schedule", lib);
    register(lib, runtime, "queue", 5);
    register(lib, runtime, "delay", 6);
    register(lib, runtime, "repeated", 7);
    register(lib, runtime, "cancel", 8);
    register(lib, runtime, "apptime", 9);
    // schedule.gps (120) requests location fixes on a timer, whereas device.gps (104) only reports
    // which sources are supported.
    register(lib, runtime, "gps", 120);
    // Used as the metatable of timers from queue, delay, repeated and schedule.gps, so a timer can
    // call :cancel().
    scheduleLib = wrapLib(lib);
    lib = new LuaTable();
    rootTable.set("paint", lib);
    register(lib, runtime, "setroot", 10);
    register(lib, runtime, "fill", 11);
    register(lib, runtime, "image", 12);
    register(lib, runtime, "trans", 13);
    register(lib, runtime, "clip", 14);
    register(lib, runtime, "glyph", 15);
    register(lib, runtime, "list", 16);
    register(lib, runtime, "video", 17);
    register(lib, runtime, "var", 18);
    register(lib, runtime, "getvars", 19);
    register(lib, runtime, "setvars", 20);
    register(lib, runtime, "font", 24);
    register(lib, runtime, "text", 25);
    register(lib, runtime, "buffer", 21);
    register(lib, runtime, "render", 22);
    register(lib, runtime, "toimage", 23);
    register(lib, runtime, "counter", 28);
    register(lib, runtime, "decode", 121);
    register(lib, runtime, "ninepatch", 124);
    register(lib, runtime, "size", 122);
    lib.set("BOLD", 1);
    lib.set("ITALIC", 2);
    lib.set("UNDERLINE", 4);
    lib.set("BORDER", 1);
    paintLib = wrapLib(lib);
    // Fonts returned by paint.font get this metatable, so font:measure and font:text reach ids 27
    // and 26. paint.text (25) finds "text" through it.
    meta = new LuaTable();
    register(meta, runtime, "measure", 27);
    register(meta, runtime, "text", 26);
    textMeasureLib = wrapLib(meta);
    lib = new LuaTable();
    rootTable.set("aio", lib);
    register(lib, runtime, "tcp", 30);
    register(lib, runtime, "udp", 31);
    register(lib, runtime, "http", 34);
    register(lib, runtime, "sms", 35);
    register(lib, runtime, "dir", 36);
    register(lib, runtime, "fread", 37);
    register(lib, runtime, "write", 32);
    register(lib, runtime, "close", 33);
    register(lib, runtime, "shutdown", 38);
    register(lib, runtime, "file", 110);
    register(lib, runtime, "read", 111);
    register(lib, runtime, "seek", 112);
    register(lib, runtime, "remove", 114);
    register(lib, runtime, "size", 113);
    register(lib, runtime, "mkdir", 115);
    register(lib, runtime, "rmdir", 116);
    register(lib, runtime, "availfs", 117);
    lib.set("GENERAL", -1);
    lib.set("TIMEOUT", -2);
    lib.set("NOT_FOUND", -3);
    lib.set("APN_ERROR", -4);
    lib.set("PROXY_ERROR", -5);
    lib.set("INTERFACE_ERROR", -6);
    lib.set("NO_NETWORK", -7);
    lib.set("CREATED", 21);
    lib.set("REMOVED", 20);
    lib.set("HTTP_STATUS", 10);
    lib.set("HTTP_HEADERS", 11);
    lib.set("SMS_SENT", 4);
    lib.set("DIR", 3);
    lib.set("FILE", 2);
    lib.set("DETAILS", 9);
    lib.set("DATA", 1);
    lib.set("CLOSED", 0);
    lib.set("OPENED", 6);
    lib.set("WRITTEN", 7);
    lib.set("SEEKED", 19);
    lib.set("EOD", 8);
    lib.set("ERROR", -1);
    lib.set("SHUT_RD", 0);
    lib.set("SHUT_WR", 1);
    lib.set("FMODE_READ", 1);
    lib.set("FMODE_WRITE", 2);
    lib.set("FMODE_APPEND", 4);
    lib.set("FMODE_TRUNCATE", 8);
    lib.set("SEEK_START", 16);
    lib.set("SEEK_END", 17);
    lib.set("SEEK_CURRENT", 18);
    lib.set("SIZE", 15);
    aioLib = wrapLib(lib);
    lib = new LuaTable();
    rootTable.set("cache", lib);
    register(lib, runtime, "keys", 40);
    register(lib, runtime, "put", 41);
    register(lib, runtime, "get", 42);
    register(lib, runtime, "clear", 43);
    register(lib, runtime, "status", 44);
    register(lib, runtime, "availfs", 45);
    register(lib, runtime, "filesize", 46);
    lib.set("PERSISTED", 2);
    lib.set("INMEMORY", 1);
    lib.set("DEFINED", 0);
    lib.set("UNDEFINED", -1);
    lib.set("SUCCESS", 0);
    lib.set("ERROR", -1);
    lib = new LuaTable();
    rootTable.set("media", lib);
    LuaTable mediaTable = lib;
    register(lib, runtime, "player", 50);
    register(lib, runtime, "stop", 51);
    register(lib, runtime, "close", 52);
    register(lib, runtime, "start", 53);
    register(lib, runtime, "time", 54);
    register(lib, runtime, "settime", 55);
    register(lib, runtime, "volume", 56);
    register(lib, runtime, "setvolume", 57);
    register(lib, runtime, "duration", 58);
    lib.set("STARTED", 1);
    lib.set("STOPPED", 2);
    lib.set("BUFFERING", 3);
    lib.set("PLAYING", 4);
    lib.set("END_OF_MEDIA", 5);
    lib.set("SIZE", 6);
    lib.set("STATUS", 7);
    lib.set("PREEMPTED", 8);
    lib.set("RESUMABLE", 9);
    lib.set("CLOSED", 0);
    lib.set("ERROR", -1);
    lib.set("URL_CHANGED", 10);
    lib.set("PROGRESS", 11);
    mediaLib = wrapLib(lib);
    lib = new LuaTable();
    rootTable.set("util", lib);
    register(lib, runtime, "base64decode", 60);
    register(lib, runtime, "base64encode", 67);
    register(lib, runtime, "base32decode", 68);
    register(lib, runtime, "base32encode", 69);
    register(lib, runtime, "crc32", 61);
    register(lib, runtime, "log", 62);
    register(lib, runtime, "syslog", 63);
    register(lib, runtime, "packbits", 64);
    register(lib, runtime, "unpackbits", 65);
    register(lib, runtime, "md5", 66);
    // Requires the root table to already hold math and package tables. The listed functions and
    // dofile are set to nil so Lua code cannot reach them.
    LuaValue math = rootTable.get(LuaString.valueOf("math"));
    String[] removed = new String[]{"frexp", "ldexp", "log"};
    int count = removed.length;

    int i;
    for (i = 0; i < count; i++) {
      math.set(removed[i], NIL);
    }

    rootTable.get(LuaString.valueOf("package")).set("loadlib", NIL);
    rootTable.set("dofile", NIL);
    // Registered after mediaLib is built. It still shows up on handles because mediaLib's __index
    // is this same table, not a copy.
    register(mediaTable, runtime, "play", 59);
  }

  /**
   * Each Lua-visible function is its own instance that differs only in name and id.
   */
  private static void register(LuaValue table, LocationResult runtime, String name, int id) {
    table.set(name, new PlatformLib(runtime, name, id));
  }

  /**
   * The SystemProperties value for the key takes precedence. The given string is only its
   * fallback.
   */
  private static void putIfNotNull(SystemProperties props, LuaTable table, String key, String defaultValue) {
    String value = props.get(key, defaultValue);
    if (value != null) {
      table.set(key, value);
    }

  }

  static void setPaintVarFor(PlatformLib lib, RangeControl node, int command, LuaValue value, boolean allowNil, boolean asVariable) {
    lib.setPaintVarValue(node, command, value, allowNil, asVariable);
  }

  /**
   * Callback argument builders: the handle is wrapped with the given metatable, followed by an
   * event number and the payload. argsWithInt, argsWithInts and argsWithName put the code
   * parameter second, and the others put the literal written in their array.
   */
  static LuaValue[] argsWithInt(Object target, LuaTable meta, int code) {
    return new LuaValue[]{userdataOf(target, meta), valueOf(code)};
  }

  static LuaValue[] argsWithInts(Object target, LuaTable meta, int code, int value) {
    return new LuaValue[]{userdataOf(target, meta), valueOf(code), valueOf(value)};
  }

  static LuaValue[] argsWithIntPair(Object target, LuaTable meta, int code, int first, int second) {
    return new LuaValue[]{userdataOf(target, meta), valueOf(6), valueOf(first), valueOf(second)};
  }

  static LuaValue[] argsWithIntAndName(Object target, LuaTable meta, int code, int value, String text) {
    return new LuaValue[]{userdataOf(target, meta), valueOf(-1), valueOf(value), LuaString.valueOf(text)};
  }

  static LuaValue[] argsWithLong(Object target, LuaTable meta, int code, long value) {
    // The long goes through double, which is exact only for magnitudes up to 2^53.
    return new LuaValue[]{userdataOf(target, meta), valueOf(19), valueOf((double) value)};
  }

  static LuaValue[] argsWithName(Object target, LuaTable meta, int code, String text) {
    return new LuaValue[]{userdataOf(target, meta), valueOf(code), LuaString.valueOf(text)};
  }

  static LuaValue[] argsWithNameAndInt(Object target, LuaTable meta, int code, String text, int value) {
    return new LuaValue[]{userdataOf(target, meta), valueOf(-1), LuaString.valueOf(text), valueOf(value)};
  }

  static LuaValue[] argsWithTwoNames(Object target, LuaTable meta, int code, String first, String second) {
    return new LuaValue[]{userdataOf(target, meta), valueOf(-1), LuaString.valueOf(first), LuaString.valueOf(second)};
  }

  static LuaTable getAioLib() {
    return aioLib;
  }

  /**
   * Returns a new metatable whose __index is the given library table. The library table itself is
   * left without a metatable.
   */
  private static LuaTable wrapLib(LuaTable lib) {
    LuaTable meta = new LuaTable();
    meta.rawset(INDEX, lib);
    return meta;
  }

  /**
   * Nil yields null. Otherwise every key and value is turned into a Java string with toString, in
   * the order table.keys() returns.
   */
  private static String[][] readStringPairs(Varargs args, int index) {
    String[][] result;
    if (args.isnil(index)) {
      result = null;
    } else {
      LuaTable table = args.checktable(index);
      LuaValue[] keys = table.keys();
      int length = keys.length;
      String[][] pairs = new String[length][2];

      for (int i = 0; i < length; i++) {
        pairs[i][0] = keys[i].toString();
        pairs[i][1] = table.get(keys[i]).toString();
      }

      result = pairs;
    }

    return result;
  }

  static LuaTable getMediaLib() {
    return mediaLib;
  }

  private Varargs loadImage(Varargs args) {
    // Arguments are the encoded bytes, then an optional x and y, each a number, numeric string,
    // paint variable or nil. The result is the drawable, the width and the height.
    LuaString data = args.checkstring(1);
    Object image = null;

    try {
      // The stream reads the Lua string's backing bytes in place, within its offset and length.
      image = context.paintEngine.readImage(new ByteArrayInputStream(data.m_bytes, data.m_offset, data.m_length));
    } catch (Exception e) {
      // undecodable data yields nil
    }

    Varargs result;
    if (image != null) {
      RangeControl node = context.paintEngine.createImage(image);
      Offset positioned = (Offset) node;
      // Reset right before recording, so only the x and y bindings below reach applyPaintVars.
      paintVarCount = 0;
      setPaintArg(positioned, 0, args, 2, true);
      setPaintArg(positioned, 1, args, 3, true);
      Visitor drawable = applyPaintVars(node);
      LuaValue wrapped = drawable != null ? userdataOf(drawable, paintLib) : NIL;
      result = varargsOf(wrapped, valueOf(context.paintEngine.imageWidth(image)), valueOf(context.paintEngine.imageHeight(image)));
    } else {
      // On decode failure only a single nil is returned, with no size values.
      result = NIL;
    }

    return result;
  }

  /**
   * Requires a string. The ByteSlice is built over the Lua string's backing array, offset and
   * length.
   */
  private static ByteSlice readRange(Varargs args, int index) {
    LuaString data = args.checkstring(index);
    return new ByteSlice(data.m_bytes, data.m_offset, data.m_length);
  }

  /**
   * Reads elements 1 to length() with toint. A table with a gap stops at the border length()
   * reports.
   */
  private static int[] tableToInts(LuaTable table) {
    int length = table.length();
    int[] values = new int[length];

    for (int i = 0; i < length; i++) {
      values[i] = table.get(i + 1).toint();
    }

    return values;
  }

  /**
   * Two call forms. A lone table holds drawables at 1..n plus optional i, n, i0 and i1 fields, or
   * the drawables come as separate arguments. Example: {a, b, i0=1, i1=2} combines a and b and
   * applies 1 and 2 straight to slots 12 and 13.
   */
  private Visitor buildPaintFromTable(Varargs args) {
    Visitor result;
    tempArgs.setSize(0);
    try {
      LuaTable table;
      if (args.istable(1)) {
        // The table form must be the only argument. A second argument raises before any element is
        // read.
        if (args.narg() > 1) {
          error("bad argument #" + 1 + " (table must be last argument)");
        }

        table = args.checktable(1);
      } else {
        table = null;
      }

      if (table != null) {
        int length = table.length();

        for (int i = 1; i <= length; ++i) {
          Class type;
          if (drawableClass == null) {
            type = Visitor.class;
            drawableClass = type;
          } else {
            type = drawableClass;
          }

          LuaValue element = table.get(i);
          Object userdata;
          // Nil elements are skipped. Any other non-userdata, or a userdata that is not a Visitor,
          // raises an error naming its index.
          if (element.type() == TUSERDATA) {
            userdata = element.touserdata();
            if (!type.isInstance(userdata)) {
              error("bad argument #" + i + " (expected " + type.getName() + ", got " + userdata.getClass().getName() + ")");
              // Reached only if error returns. The element is then treated as absent.
              userdata = null;
            }
          } else {
            if (!element.isnil()) {
              error("bad argument #" + i + " (expected userdata, got " + element.typename().toString() + ")");
            }

            userdata = null;
          }

          Visitor drawable = (Visitor) userdata;
          if (drawable != null) {
            tempArgs.addElement(drawable);
          }
        }

        // combine gets the drawables gathered so far. The counter reset follows because nothing
        // may be recorded before the fields below are read.
        RangeControl node = context.paintEngine.combine(tempArgs);
        paintVarCount = 0;
        LuaValue index = table.get(iKey);
        LuaValue count = table.get(nKey);
        // Field combinations and their slots: i (with optional n) uses 14 and 16. n with i0 uses
        // 12 and then 16. n without i0 uses 13 with i1 and then 15. Without n, i0 and i1 are plain
        // numbers applied directly, not made into paint variables.
        if (!index.isnil()) {
          // i must be a number or variable. n may be nil, and when given it is recorded against
          // slot 16.
          setPaintVar(node, 14, iKey, index, false, true);
          setPaintVar(node, 16, nKey, count, true, true);
        } else {
          LuaValue first = table.get(i0Key);
          LuaValue last = table.get(i1Key);
          // With n present, i0 takes precedence over i1. i1 is read only when i0 is nil, and n is
          // then required.
          if (!count.isnil()) {
            if (!first.isnil()) {
              setPaintVar(node, 12, i0Key, first, true, true);
              setPaintVar(node, 16, nKey, count, false, true);
            } else {
              setPaintVar(node, 13, i1Key, last, true, true);
              setPaintVar(node, 15, nKey, count, false, true);
            }
          } else {
            // asVariable is false here, so numbers change the node directly and only userdata
            // values are recorded.
            setPaintVar(node, 12, i0Key, first, true, false);
            setPaintVar(node, 13, i1Key, last, true, false);
          }
        }

        result = applyPaintVars(node);
      } else {
        result = context.paintEngine.combine(collectArgs(args, 1, tempArgs));
      }
    } finally {
      // Clearing in finally releases the drawables even when an argument error escapes.
      tempArgs.setSize(0);
    }

    return result;
  }

  static LuaString getCodeKey() {
    return codeKey;
  }

  /**
   * Like readRange but nil gives null, so callers can tell "no body" from an empty string.
   */
  private static ByteSlice readOptRange(Varargs args, int index) {
    ByteSlice result;
    if (args.isnil(index)) {
      result = null;
    } else {
      LuaString data = args.checkstring(index);
      result = new ByteSlice(data.m_bytes, data.m_offset, data.m_length);
    }

    return result;
  }

  /**
   * Nil, missing and values of zero or less all raise an error. The 0 returned after argerror is
   * reached only if argerror returns.
   */
  private static int checkPositiveInt(Varargs args, int index) {
    // Example: 2.7 passes as 2, while 0.5 truncates to 0 and raises.
    LuaValue value = args.optnumber(index, null);
    if (value != null) {
      int number = value.toint();
      if (number > 0) {
        return number;
      }
    }

    argerror(index, "expected positive int");
    return 0;
  }

  static LuaString getRawKey() {
    return rawKeyKey;
  }

  /**
   * Every argument must be a Slot userdata, and the call returns one integer per argument in the
   * same order.
   */
  private Varargs getPaintVars(Varargs args) {
    int count = args.narg();
    Slot[] vars = new Slot[count];

    for (int i = 0; i < count; ++i) {
      int index = i + 1;
      Class type;
      if (paintVarClass == null) {
        type = Slot.class;
        paintVarClass = type;
      } else {
        type = paintVarClass;
      }

      // All arguments are checked before the engine is queried, so one bad argument reads nothing.
      vars[i] = (Slot) args.checkuserdata(index, type);
    }

    // The engine returns one value per variable in the same order. That order is what maps each
    // result back to its argument.
    int[] values = context.paintEngine.getValues(vars);
    LuaValue[] results = new LuaValue[count];

    for (int i = 0; i < count; ++i) {
      results[i] = valueOf(values[i]);
    }

    return varargsOf(results);
  }

  /**
   * Walks the options table with next. Each known key sets one field, and any other key raises
   * "unrecognized net option". A nil or missing table gives the no-argument EntryRecord.
   */
  private static EntryRecord readNetOptions(Varargs args, int index) {
    LuaTable table = args.opttable(index, null);
    if (table != null) {
      LuaValue key = NIL;
      String[][] policy = null;
      boolean tvout = false;
      int licenseLength = 0;
      int licenseOffset = 0;
      int bufferSize = 0;
      String apnUsername = null;
      byte[] license = null;
      int proxyPort = 0;
      int netInterface = 0;
      String proxyHost = null;
      long serverTime = 0L;
      String apn = null;
      String apnPassword = null;
      int proxyMode = 0;

      while (true) {
        Varargs entry = table.next(key);
        LuaValue first = entry.arg1();
        if (first.isnil()) {
          // next returning a nil key ends the walk, so the record holds every option seen.
          return new EntryRecord(apn, apnUsername, apnPassword, proxyHost, proxyPort, proxyMode, netInterface, license, licenseOffset, licenseLength, bufferSize, tvout, policy, serverTime);
        }

        // The current key is kept for the next call to next.
        key = entry.optvalue(1, NONE);
        LuaValue value = entry.arg(2);
        if (key.equals(proxyKey)) {
          // proxy=true stores 1 and proxy=false stores 2. 0 remains when the key is absent.
          proxyMode = value.checkboolean() ? 1 : 2;
        } else {
          if (key.equals(netInterfaceKey)) {
            String interfaceName = value.checkjstring();
            // "wifi" maps to 2 and the four mobile names map to 1. Any other string raises.
            if ("wifi".equals(interfaceName)) {
              netInterface = 2;
            } else if (!"mobile".equals(interfaceName) && !"cdma".equals(interfaceName) && !"gsm".equals(interfaceName) && !"wimax".equals(interfaceName)) {
              error("unknown network interface: " + interfaceName);
            } else {
              netInterface = 1;
            }
            continue;
          }

          if (key.equals(proxyHostKey)) {
            proxyHost = value.checkjstring();
            continue;
          }

          if (key.equals(proxyPortKey)) {
            proxyPort = value.checkint();
            continue;
          }

          if (key.equals(apnKey)) {
            apn = value.checkjstring();
            continue;
          }

          if (key.equals(apnUsernameKey)) {
            apnUsername = value.checkjstring();
            continue;
          }

          if (key.equals(apnPasswordKey)) {
            apnPassword = value.checkjstring();
            continue;
          }

          if (key.equals(tvoutKey)) {
            tvout = value.checkboolean();
            continue;
          }

          if (key.equals(bufferKey)) {
            bufferSize = value.checkint();
            continue;
          }

          if (key.equals(licenseKey)) {
            // Only a reference to the string's bytes with its offset and length is kept, not a
            // copy.
            LuaString licenseData = value.checkstring();
            license = licenseData.m_bytes;
            licenseOffset = licenseData.m_offset;
            licenseLength = licenseData.m_length;
            continue;
          }

          if (key.equals(policyKey)) {
            // Argument 2 of the next result is this entry's value, so policy must be a table or
            // nil.
            policy = readStringPairs(entry, 2);
            continue;
          }

          if (key.equals(serverTimeKey)) {
            serverTime = value.checklong();
            continue;
          }

          error("unrecognized net option: " + key);
        }
      }
    } else {
      return new EntryRecord();
    }
  }

  static LuaString getScreenIdKey() {
    return screenIdKey;
  }

  /**
   * Arguments come in pairs (variable, spec). A trailing unpaired argument is ignored because
   * count is args.narg() / 2.
   */
  private Varargs bindPaintVars(Varargs args) {
    int count = args.narg() / 2;
    Slot[] vars = new Slot[count];
    Link[] links = new Link[count];
    int argIndex = 1;

    for (int i = 0; i < count; ++i) {
      Class type;
      int specIndex = argIndex + 1;
      if (paintVarClass == null) {
        type = Slot.class;
        paintVarClass = type;
      } else {
        type = paintVarClass;
      }

      vars[i] = (Slot) args.checkuserdata(argIndex, type);
      // A table spec builds a new track from frame lists, and a number spec makes a constant
      // track of that value.
      if (args.istable(specIndex)) {
        argIndex = specIndex + 1;
        LuaTable spec = args.checktable(specIndex);
        // Flags start from the FLAGS field, or 0. loop adds 1 and cvel adds 2, so {1, 2, 3,
        // loop=true} makes one frame {1, 2, 3} with flags 1.
        int flags = spec.get(flagsKey).optint(0);
        int length = spec.length();
        int[][] frames;
        // The first element decides the form. Example: {{0, 10}, {5, 20}, cvel=true} gives two
        // frames with flags 2, while a flat list of numbers is one frame.
        if (spec.get(1).type() == TTABLE) {
          int frame = 0;
          frames = new int[length][];

          for (int frameCount = frames.length; frame < frameCount; ++frame) {
            frames[frame] = tableToInts((LuaTable) spec.get(frame + 1));
          }
        } else {
          frames = new int[][]{tableToInts(spec)};
        }

        if (spec.get(loopKey).toboolean()) {
          flags |= 1;
        }

        if (spec.get(cvelKey).toboolean()) {
          flags |= 2;
        }

        links[i] = context.paintEngine.createTrack(flags, frames);
      } else {
        // A number spec becomes a constant track, and the next pair starts one argument later.
        links[i] = context.paintEngine.createConstantTrack(args.checkint(specIndex));
        argIndex = specIndex + 1;
      }
    }

    // Tracks are attached only after every pair has been checked, so an argument error partway
    // through leaves no variable rebound.
    context.paintEngine.setTracks(vars, links);
    return NONE;
  }

  static LuaString getTKey() {
    return tKey;
  }

  // Arguments are (width, value) pairs packed from the most significant field down.
  private static LuaValue bitFieldPack(Varargs args) {
    int totalWidth = 0;
    int count = args.narg();
    int packed = 0;
    int valueIndex;
    // The loop needs a full pair, so a trailing width without a value is ignored.
    for (int widthIndex = 1; widthIndex < count; widthIndex = valueIndex + 1) {
      valueIndex = widthIndex + 1;
      // Example: pack(4, 10, 4, 5) gives 10 after the first pair, then (5 & 15) | 10 << 4 = 165.
      // Each value is masked to its width, and earlier fields move up.
      int width = args.checkint(widthIndex);
      int value = args.checkint(valueIndex);
      totalWidth += width;
      packed = (int) ((1L << width) - 1) & value | packed << width;
    }

    // The total width is checked only after packing, so the error is raised once all pairs are
    // read.
    if (totalWidth > 32) {
      error("width of all bit fields exceeds 32");
    }

    return valueOf(packed);
  }

  private static Handler2 wrapTask(Varargs args, int index) {
    // The task function is always read from argument 1.
    return new ResultDispatcher(args.checkfunction(1));
  }

  static LuaTable getKeymap() {
    return keymap;
  }

  private static Varargs bitFieldUnpack(Varargs args) {
    // The packed value is read as a long and narrowed to int. Widths are arguments 2 to n and are
    // consumed from the last one backward.
    int packed = (int) args.checklong(1);
    int count = args.narg();
    LuaValue[] values = new LuaValue[count - 1];

    for (; count > 1; --count) {
      int width = args.checkint(count);
      // Example: unpack(165, 4, 4) takes 165 & 15 = 5 for the last field, shifts to 10, then takes
      // 10 for the first, and returns 10 and 5. The shift is arithmetic, so a negative input
      // carries its sign bits down.
      values[count - 2] = valueOf((int) ((1L << width) - 1) & packed);
      packed >>= width;
    }

    return varargsOf(values);
  }

  private Callback optCallback(Varargs args, int index) {
    // A missing or nil argument gives null. Any other non-function raises through optfunction.
    LuaFunction function = args.optfunction(index, null);
    return function == null ? null : new Callback(function, context.scheduler);
  }

  private byte[] loadResource(String name) {
    // The caller's _PACKAGE, with dots replaced by slashes, is put in front of the name. Example:
    // "app.ui." and "logo.png" give "app/ui/logo.png". No separator is added, so a package without
    // a trailing dot is joined directly to the name.
    String path = name;
    LuaValue packageName = NIL;
    // Level 1 is the Lua function that called resource, so each module resolves names against its
    // own package.
    LuaFunction caller = LuaThread.getCallstackFunction(1);
    if (caller != null) {
      packageName = caller.getfenv().get(packageKey);
      if (packageName.isstring()) {
        path = packageName.toString().replace('.', '/') + name;
      }
    }

    InputStream stream = BaseLib.FINDER.findResource(path);
    byte[] data;
    if (stream == null) {
      data = null;
    } else {
      try {
        try {
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] chunk = new byte[2048];

          while (true) {
            // The stream is read in 2048-byte chunks until read reports end of stream.
            int read = stream.read(chunk);
            if (read < 0) {
              break;
            }

            buffer.write(chunk, 0, read);
          }

          data = buffer.toByteArray();
        } finally {
          // The inner finally closes the stream even if a read fails, and the outer catch turns
          // any failure into a warning and null.
          stream.close();
        }
      } catch (Exception e) {
        System.out.println("warn: " + e);
        data = null;
      }
    }

    return data;
  }

  /**
   * Maps identity names to 0 through 8, and any other name to -1. promptuser (92) and the
   * credentials index (100) share it.
   */
  private static int identityTypeIndex(String type) {
    return "mdn".equals(type) ? 0 : ("nai".equals(type) ? 1 : ("esn".equals(type) ? 2 : ("meid".equals(type) ? 3 : ("imsi".equals(type) ? 4 : ("imei".equals(type) ? 5 : ("pin".equals(type) ? 6 : ("permissions".equals(type) ? 7 : ("wifi_enable".equals(type) ? 8 : -1))))))));
  }

  static LuaString getKeyField() {
    return keyKey;
  }

  /**
   * Requires a function at the given index and binds it to the runtime scheduler.
   */
  private IdentityInfo wrapInfo(Varargs args, int index) {
    return new IdentityInfo(args.checkfunction(index), context.scheduler);
  }

  static LuaString getShiftKey() {
    return shiftKey;
  }

  private CommandEmitter wrapCallback(Varargs args, int index) {
    // Always takes the function from argument 2, whatever index is passed.
    return new CommandEmitter(args.checkfunction(2), context);
  }

  private static LinkedNode checkBuffer(Varargs args, int index) {
    Class type;
    if (bufferClass == null) {
      type = LinkedNode.class;
      bufferClass = type;
    } else {
      type = bufferClass;
    }

    // These handle checks always read argument 1, whatever index is passed.
    return (LinkedNode) args.checkuserdata(1, type);
  }

  static LuaString getAltKey() {
    return altKey;
  }

  private static Output checkStream(Varargs args, int index) {
    Class type;
    if (streamClass == null) {
      type = Output.class;
      streamClass = type;
    } else {
      type = streamClass;
    }

    return (Output) args.checkuserdata(1, type);
  }

  static LuaString getCtrlKey() {
    return ctrlKey;
  }

  private static MediaHandle checkMediaHandle(Varargs args, int index) {
    Class type;
    if (mediaHandleClass == null) {
      type = MediaHandle.class;
      mediaHandleClass = type;
    } else {
      type = mediaHandleClass;
    }

    return (MediaHandle) args.checkuserdata(1, type);
  }

  static LuaString getAltCharsKey() {
    return altCharsKey;
  }

  static LuaString getXKey() {
    return xKey;
  }

  static LuaString getYKey() {
    return yKey;
  }

  static LuaString getLevelKey() {
    return levelKey;
  }

  static LuaString getDevPathKey() {
    return devPathKey;
  }

  static LuaString getConnectedKey() {
    return connectedKey;
  }

  static LuaString getLatKey() {
    return latKey;
  }

  static LuaString getLongKey() {
    return longKey;
  }

  static LuaString getAccuracyKey() {
    return accuracyKey;
  }

  // Dispatches on the id the function was registered with.
  @Override
  public final Varargs invoke(Varargs args) {
    Varargs result;
    try {
      switch (id) {
        case 1: {
          String name = args.checkjstring(1);
          // An empty name is reported as not found without searching. Found bytes come back as a
          // Lua string.
          if (name != null && !name.equals("")) {
            byte[] data = loadResource(name);
            if (data == null) {
              error("not found: '" + name + "'");
              break;
            }
            return valueOf(data, 0, data.length);
          }
          error("not found: '" + name + "'");
          break;
        }
        case 2:
          return NONE;
        case 3:
          // A nil or missing function clears the handler. The listener is registered again on
          // every call.
          eventHandler.handler = args.optfunction(1, null);
          context.events.setListener(eventHandler);
          return NONE;
        case 4: {
          LuaTable event = args.checktable(1);
          // An event table must have an integer code. A missing t is filled with the scheduler's
          // elapsed time through rawset, which bypasses metamethods, while a non-integer t is
          // rejected.
          if (!event.get(codeKey).isint()) {
            argerror(1, "event must have an integer \"code\" field");
          }

          LuaValue time = event.get(tKey);
          if (time.isnil()) {
            event.rawset(tKey, valueOf(context.scheduler.elapsedMillis()));
          } else if (!time.isint()) {
            argerror(1, "event must have an integer \"t\" field");
          }

          // The table is handed over rather than copied, so fields added here are visible to the
          // handler.
          context.scheduler.invoke(eventHandler, new LuaValue[]{event});
          return NONE;
        }
        case 5:
          // queue runs the function through the scheduler without a delay argument, and its handle
          // is returned as timer userdata.
          return wrapTimer(context.scheduler.invoke(wrapTask(args, 1), null));
        case 6:
          // The delay in argument 2 is required and truncated if fractional. The job has interval
          // 0 and runs once.
          return wrapTimer(context.scheduler.startJob(wrapTask(args, 1), null, optNonNegativeInt(args, 2, -1, true), 0, 1));
        case 7: {
          // Delay and interval are required. repeats defaults to 0 and must be an integer.
          // Interval 0 is accepted only when repeats is given as 1, so (f, 0, 0, 1) passes, while
          // (f, 0, 0) and (f, 0, 0, 2) raise.
          int delay = optNonNegativeInt(args, 2, -1, true);
          int interval = optNonNegativeInt(args, 3, -1, true);
          int repeats = optNonNegativeInt(args, 4, 0, false);
          if (!args.isnil(4)) {
            if (repeats != 1 && interval == 0) {
              throw new IllegalArgumentException("#3 expected a positive number");
            }
          } else if (interval == 0) {
            throw new IllegalArgumentException("#3 expected a positive number");
          }

          return wrapTimer(context.scheduler.startJob(wrapTask(args, 1), null, delay, interval, repeats));
        }
        case 8: {
          Class type;
          if (timerClass == null) {
            type = Frame.class;
            timerClass = type;
          } else {
            type = timerClass;
          }

          // Returns whatever the timer's cancel reports.
          return valueOf(((Frame) args.checkuserdata(1, type)).cancel());
        }
        case 9:
          return valueOf(context.scheduler.elapsedMillis());
        case 10:
          context.display.setRoot(checkDrawable(args, 1));
          return NONE;
        case 11: {
          // The node starts at 0, 0 with a 32767 by 32767 size. Argument 1 is required and sets
          // slot 11, and arguments 2 to 5 set slots 0 to 3 only when given, so fill(c) keeps the
          // defaults.
          RangeControl node = context.paintEngine.createFill(0, 0, 0, 32767, 32767);
          paintVarCount = 0;
          setPaintArg(node, 11, args, 1, false);
          setPaintArg(node, 0, args, 2, true);
          setPaintArg(node, 1, args, 3, true);
          setPaintArg(node, 2, args, 4, true);
          setPaintArg(node, 3, args, 5, true);
          return wrapDrawable(applyPaintVars(node));
        }
        case 12:
          return loadImage(args);
        case 13: {
          Visitor drawable = checkDrawable(args, 1);
          RangeControl node = context.paintEngine.createTranslation(drawable, 0, 0);
          Offset positioned = (Offset) node;
          paintVarCount = 0;
          // x in argument 2 is required and y in argument 3 is optional. Either may be a paint
          // variable.
          setPaintArg(positioned, 0, args, 2, false);
          setPaintArg(positioned, 1, args, 3, true);
          return wrapDrawable(applyPaintVars(node));
        }
        case 14: {
          Visitor drawable = checkDrawable(args, 1);
          // When any bound is userdata, the local slot arrays are used instead of the shared ones.
          // commands[4] carries the entry count into bindVars.
          boolean hasPaintVars = args.isuserdata(2) || args.isuserdata(3) || args.isuserdata(4) || args.isuserdata(5);
          int[] commands;
          int x;
          int y;
          int width;
          int height;
          Slot[] vars;
          if (hasPaintVars) {
            vars = new Slot[4];
            commands = new int[5];
            commands[4] = 0;
            x = collectPaintVar(args, 2, 0, commands, vars);
            y = collectPaintVar(args, 3, 1, commands, vars);
            width = collectPaintVar(args, 4, 2, commands, vars);
            height = collectPaintVar(args, 5, 3, commands, vars);
          } else {
            x = args.checkint(2);
            y = args.checkint(3);
            // In the plain form a missing width or height defaults to 32767. In the variable form
            // a nil bound yields 0 instead.
            width = args.optint(4, 32767);
            height = args.optint(5, 32767);
            commands = null;
            vars = null;
          }

          RangeControl node = context.paintEngine.createClip(drawable, x, y, width, height);
          return wrapDrawable(hasPaintVars ? context.paintEngine.bindVars(node, commands, vars, commands[4]) : node);
        }
        case 15: {
          Visitor drawable = checkDrawable(args, 1);
          int x = args.checkint(2);
          int y = args.checkint(3);
          int width = args.checkint(4);
          int height = args.checkint(5);
          // A maximum width or height of zero or less gives the engine a null source instead of
          // the drawable.
          int maxWidth = args.optint(6, 32767);
          int maxHeight = args.optint(7, 32767);
          int offsetX = args.optint(8, 0);
          int offsetY = args.optint(9, 0);
          Visitor source = maxWidth > 0 && maxHeight > 0 ? drawable : null;
          return wrapDrawable(context.paintEngine.createGlyph(source, x, y, width, height, maxWidth, maxHeight, offsetX, offsetY));
        }
        case 16:
          return wrapDrawable(buildPaintFromTable(args));
        case 17: {
          int x = args.checkint(1);
          int y = args.checkint(2);
          // Width and height are required and non-negative. x and y must be integers.
          int width = optNonNegativeInt(args, 3, -1, true);
          int height = optNonNegativeInt(args, 4, -1, true);
          return wrapDrawable(context.paintEngine.createVideo(x, y, width, height));
        }
        case 18:
          return wrapDrawable(context.paintEngine.createVar(args.checkint(1)));
        case 19:
          return getPaintVars(args);
        case 20:
          return bindPaintVars(args);
        case 21:
          // A buffer is created from a width and height. render (22) draws a drawable into it and
          // toimage (23) turns it into a drawable image.
          return wrapDrawable(context.paintEngine.createBuffer(args.checkint(1), args.checkint(2)));
        case 22:
          checkBuffer(args, 1).render(checkDrawable(args, 2));
          return NONE;
        case 23:
          return wrapDrawable(checkBuffer(args, 1).toImage());
        case 24: {
          // Only resets the counter. Nothing is recorded, and the font comes back with its line
          // height, ascent and descent.
          paintVarCount = 0;
          String fontName = args.checkjstring(1);
          int color = args.checkint(2);
          int size = args.checkint(3);
          int flags = args.optint(4, 0);
          Scanner font = context.paintEngine.createFont(fontName, color, size, flags);
          return varargsOf(new LuaValue[]{userdataOf(font, textMeasureLib), valueOf(font.lineHeight()), valueOf(font.ascent()), valueOf(font.descent())});
        }
        case 25: {
          // The table form {font, text, x=, y=} is turned into the call font.text(font, text, x,
          // y). Otherwise the arguments are passed on unchanged to the first argument's text
          // function.
          if (args.narg() == 1 && args.istable(1)) {
            LuaTable table = args.checktable(1);
            LuaValue font = table.get(1);
            LuaValue textFunction = font.get(textKey);
            // Rejecting this same function stops paint.text from calling itself when the argument
            // resolves back to it.
            args.argcheck(textFunction.isfunction() && textFunction != this, 1, "font required");
            return textFunction.invoke(new LuaValue[]{font, table.get(2), table.get(xKey), table.get(yKey)});
          }
          LuaValue textFunction = args.arg1().get(textKey);
          args.argcheck(textFunction.isfunction() && textFunction != this, 1, "font required");
          return textFunction.invoke(args);
        }
        case 26: {
          Class type;
          if (fontClass == null) {
            type = Scanner.class;
            fontClass = type;
          } else {
            type = fontClass;
          }

          Scanner font = (Scanner) args.checkuserdata(1, type);
          String text = args.checkjstring(2);
          // The text node covers the whole string from index 0. x and y in arguments 3 and 4 are
          // optional.
          RangeControl node = context.paintEngine.createText(font, text, 0, 0, 0, text.length());
          Offset positioned = (Offset) node;
          paintVarCount = 0;
          setPaintArg(positioned, 0, args, 3, true);
          setPaintArg(positioned, 1, args, 4, true);
          return wrapDrawable(applyPaintVars(node));
        }
        case 27: {
          Class type;
          if (fontClass == null) {
            type = Scanner.class;
            fontClass = type;
          } else {
            type = fontClass;
          }

          Scanner font = (Scanner) args.checkuserdata(1, type);
          String text = args.checkjstring(2);
          return valueOf(font.measure(text, 0, text.length()));
        }
        case 28:
          // Argument 1 defaults to 1, and only 1 returns the two loop counts. Any other value
          // returns nothing.
          if (args.optint(1, 1) == 1) {
            int[] counters = context.display.getLoopCounts();
            return varargsOf(valueOf(counters[0]), valueOf(counters[1]));
          }
          return NONE;
        case 29:
          return valueOf(context.events.isForeground());
        case 30:
          // tcp takes a host, a required non-negative integer port, a callback, a timeout
          // defaulting to 120000 and net options. udp (31) has no timeout argument.
          return wrapStream(context.aio.open(args.checkjstring(1), optNonNegativeInt(args, 2, -1, false), wrapInfo(args, 3), args.optint(4, 120000), readNetOptions(args, 5)));
        case 31:
          return wrapStream(context.aio.open(args.checkjstring(1), optNonNegativeInt(args, 2, -1, false), wrapInfo(args, 3), readNetOptions(args, 4)));
        case 32:
          checkStream(args, 1).write(readRange(args, 2), args.optint(3, 0));
          return NONE;
        case 33:
          // Success returns nil. An IOException returns 1 and its message.
          try {
            checkStream(args, 1).close();
            return NIL;
          } catch (IOException e) {
            return varargsOf(valueOf(1), valueOf(e.toString()));
          }
        case 34: {
          String url = args.checkjstring(1);
          IdentityInfo callback = wrapInfo(args, 2);
          String[][] headers = readStringPairs(args, 3);
          ByteSlice body = readOptRange(args, 4);
          // With a body the method defaults to POST, and without one it defaults to GET.
          // Upper-casing lets "post" pass the check below.
          String method = args.optjstring(5, body != null ? "POST" : "GET").toUpperCase();
          if (!"GET".equals(method) && !"POST".equals(method) && !"HEAD".equals(method) && !"TRACE".equals(method) && !"PUT".equals(method) && !"OPTIONS".equals(method) && !"DELETE".equals(method)) {
            argerror(5, "expected HTTP method");
            method = null;
          }

          int timeout = args.optint(6, 120000);
          EntryRecord options = readNetOptions(args, 7);
          return wrapStream(context.aio.open(url, callback, headers, body, method, timeout, options));
        }
        case 35:
          return wrapStream(context.aio.open(args.checkjstring(1), args.checkjstring(2), wrapInfo(args, 3)));
        case 36:
          // dir takes an optional path, a callback and an optional boolean. nil and absent both
          // mean false.
          return wrapStream(context.aio.open(args.optjstring(1, null), wrapInfo(args, 2), args.isnil(3) ? false : args.checkboolean(3)));
        case 37: {
          // Opens in mode 1 and at once asks to read up to Integer.MAX_VALUE, so the whole file is
          // delivered through the callback.
          Output stream = context.aio.open(args.checkjstring(1), 1, wrapInfo(args, 2), false);
          stream.read(Integer.MAX_VALUE);
          return wrapStream(stream);
        }
        case 38:
          checkStream(args, 1).shutdown(args.checkint(2));
          return NONE;
        case 40: {
          Callback callback = optCallback(args, 1);
          String[] keys = context.cache.keys(callback);
          // With a callback the call returns true and the keys arrive through it. Without one the
          // keys come back as a table. get (42) follows the same pattern.
          return callback == null ? tableFromStrings(keys) : TRUE;
        }
        case 41: {
          String key = args.checkjstring(1);
          // A value is required even though readOptRange itself would accept nil.
          args.checknotnil(2);
          context.cache.store(key, readOptRange(args, 2), optCallback(args, 3));
          return NONE;
        }
        case 42: {
          String key = args.checkjstring(1);
          Callback callback = optCallback(args, 2);
          ByteSlice data = context.cache.fetch(key, callback);
          return callback != null ? TRUE : data != null ? toByteString(data) : NIL;
        }
        case 43:
          context.cache.clear(optCallback(args, 1));
          return NONE;
        case 44: {
          String key = args.checkjstring(1);
          return valueOf(context.cache.status(key));
        }
        case 45:
          try {
            // Failures return nil and the exception text instead of raising.
            return valueOf(context.cache.available());
          } catch (IOException e) {
            return varargsOf(NIL, valueOf(e.toString()));
          }
        case 46:
          try {
            if (false) {
              throw (IOException) null;
            }
            return valueOf((double) context.cache.fileSize(args.checkjstring(1)));
          } catch (IOException e) {
            return varargsOf(NIL, valueOf(e.toString()));
          }
        case 50:
          // player opens the media but does not start it. play (59) calls start before returning
          // the handle.
          return wrapMediaHandle(context.media.open(args.checkjstring(1), wrapCallback(args, 2), readNetOptions(args, 3)));
        case 51:
          checkMediaHandle(args, 1).stop();
          return NONE;
        case 52:
          checkMediaHandle(args, 1).close();
          return NONE;
        case 53:
          checkMediaHandle(args, 1).start();
          return NONE;
        case 54:
          return valueOf(checkMediaHandle(args, 1).position());
        case 55:
          checkMediaHandle(args, 1).seek(args.checkint(2));
          return NONE;
        case 56:
          return valueOf(checkMediaHandle(args, 1).volume());
        case 57:
          checkMediaHandle(args, 1).setVolume(args.checkint(2));
          return NONE;
        case 58:
          return valueOf(checkMediaHandle(args, 1).duration());
        case 59: {
          MediaHandle player = context.media.open(args.checkjstring(1), wrapCallback(args, 2), readNetOptions(args, 3));
          player.start();
          return wrapMediaHandle(player);
        }
        case 60:
          // Breaks out of the switch to the base64 decode that follows it.
          break;
        case 61: {
          LuaString data = args.checkstring(1);
          int seed = (int) args.optlong(2, 0L);
          // The seed is bit-inverted before use, so the default 0 passes -1. The result is masked
          // to an unsigned 32-bit value and returned as a double.
          return valueOf((double) (context.codec.crc32(~seed, data.m_bytes, data.m_offset, data.m_length) & 0xffffffffL));
        }
        case 62:
          // Argument 1 is dropped, so util.log(a, "x") prints only "x".
          this.env.get("print").invoke(args.subargs(2));
          return NONE;
        case 63: {
          // Any argument raises. The returned table lists the syslog lines from index 1.
          if (args.narg() > 0) {
            error("bad argument");
          }

          String[] lines = context.syslog.lines();
          LuaTable table = new LuaTable(lines.length, 0);
          for (int i = 0; i < lines.length; ++i) {
            table.set(i + 1, LuaString.valueOf(lines[i]));
          }

          return table;
        }
        case 64:
          return bitFieldPack(args);
        case 65:
          return bitFieldUnpack(args);
        case 66:
          return toByteString(context.codec.md5(readRange(args, 1)));
        case 67:
          return toByteString(context.codec.encodeBase64(readRange(args, 1)));
        case 68:
          return toByteString(context.codec.decodeBase32(readRange(args, 1)));
        case 69:
          return toByteString(context.codec.encodeBase32(readRange(args, 1)));
        case 90: {
          String className = args.checkjstring(1);
          Class type = null;
          try {
            // Any Throwable from loading, such as a missing class or a failing static initializer,
            // makes the result false.
            type = Class.forName(className);
          } catch (Throwable e) {
            // an unavailable class reports false
          }
          return valueOf(type != null);
        }
        case 91: {
          // The default 0 means active networks only, and any other number lists all of them,
          // skipping null entries.
          boolean activeOnly = args.optint(1, 0) == 0;
          RequestOptions[] networks = context.device.networks(activeOnly);
          if (networks != null) {
            LuaTable table = new LuaTable(0, networks.length);

            for (int i = 0; i < networks.length; ++i) {
              RequestOptions network = networks[i];
              if (network != null && (!activeOnly || network.active)) {
                LuaTable info = new LuaTable(0, 5);
                if (network.name != null) {
                  info.set("name", LuaString.valueOf(network.name));
                }

                if (network.roaming) {
                  info.set("roaming", valueOf(network.roaming));
                }

                if (network.mcc != null) {
                  info.set("mcc", LuaString.valueOf(network.mcc));
                }

                if (network.mnc != null) {
                  info.set("mnc", LuaString.valueOf(network.mnc));
                }

                if (network.bsid != null) {
                  info.set("bsid", LuaString.valueOf(network.bsid));
                }

                if (network.sid != null) {
                  info.set("sid", LuaString.valueOf(network.sid));
                }

                if (network.nid != null) {
                  info.set("nid", LuaString.valueOf(network.nid));
                }

                if (network.cellId != null) {
                  info.set("cellid", LuaString.valueOf(network.cellId));
                }

                if (network.lac != null) {
                  info.set("lac", LuaString.valueOf(network.lac));
                }

                info.set("active", valueOf(network.active));
                if (network.apns != null) {
                  LuaTable apns = new LuaTable(network.apns.length, 0);

                  for (int j = 0; j < network.apns.length; ++j) {
                    apns.set(j + 1, LuaString.valueOf(network.apns[j]));
                  }

                  info.set("apn", apns);
                }

                // A later network with the same type replaces the entry stored earlier under
                // the same key.
                switch (network.type) {
                  case 0:
                    // The level number is turned into a name per network type, and values outside
                    // the listed cases become "unknown".
                    switch (network.level) {
                      case 0:
                        info.set("level", LuaString.valueOf("GPRS"));
                        break;
                      case 1:
                        info.set("level", LuaString.valueOf("EDGE"));
                        break;
                      case 2:
                        info.set("level", LuaString.valueOf("UMTS"));
                        break;
                      case 3:
                      case 4:
                      case 5:
                        info.set("level", LuaString.valueOf("HSPA"));
                        break;
                      case 6:
                        info.set("level", LuaString.valueOf("LTE"));
                        break;
                      default:
                        info.set("level", LuaString.valueOf("unknown"));
                        break;
                    }

                    table.set("gsm", info);
                    break;
                  case 1:
                    switch (network.level) {
                      case 0:
                        info.set("level", LuaString.valueOf("1XRTT"));
                        break;
                      case 1:
                        info.set("level", LuaString.valueOf("EVDO"));
                        break;
                      case 2:
                        info.set("level", LuaString.valueOf("DORA"));
                        break;
                      case 3:
                        info.set("level", LuaString.valueOf("DORB"));
                        break;
                      case 4:
                        info.set("level", LuaString.valueOf("DORA"));
                        break;
                      case 5:
                        info.set("level", LuaString.valueOf("LTE"));
                        break;
                      default:
                        info.set("level", LuaString.valueOf("unknown"));
                        break;
                    }

                    table.set("cdma", info);
                    break;
                  case 2:
                    table.set("wifi", info);
                    break;
                  case 3:
                    table.set("wimax", info);
                    break;
                  default:
                    break;
                }
              }
            }

            return table;
          }
          return NIL;
        }
        case 92: {
          int type = identityTypeIndex(args.checkjstring(1));
          args.checkint(2);
          // The permissions query needs at least two arguments. Each further name maps to a
          // number, and an unknown name raises.
          if (type == 7) {
            boolean[] flags = new boolean[1];
            int count = args.narg();
            if (count < 2) {
              throw new IllegalArgumentException("number of arguments have to be > 2");
            }

            count -= 2;
            int[] permissions = new int[count];

            for (int i = 0; i < count; ++i) {
              String permission = args.checkjstring(i + 3);
              permissions[i] = "application_mangement".equals(permission) ? 20 : ("bluetooth".equals(permission) ? 21 : ("browser_filter".equals(permission) ? 22 : ("cross_application_communication".equals(permission) ? 23 : ("device_settings".equals(permission) ? 24 : ("email".equals(permission) ? 26 : ("file_api".equals(permission) ? 28 : ("idle_timer".equals(permission) ? 29 : ("input_simulation".equals(permission) ? 30 : ("internet".equals(permission) ? 31 : ("location_data".equals(permission) ? 32 : ("media".equals(permission) ? 33 : ("orgranizer_data".equals(permission) ? 34 : ("phone".equals(permission) ? 35 : ("recording".equals(permission) ? 36 : ("security_data".equals(permission) ? 37 : ("server_network".equals(permission) ? 38 : ("themes".equals(permission) ? 39 : ("usb".equals(permission) ? 40 : ("wifi".equals(permission) ? 41 : -1)))))))))))))))))));
              if (permissions[i] == -1) {
                throw new IllegalArgumentException("Invalid permission specified " + permission);
              }
            }

            // Results are "undefined", false, then one granted flag per named permission in
            // argument order.
            boolean[] granted = context.device.checkPermissions(permissions);
            LuaValue[] results = new LuaValue[count + 2];
            results[0] = valueOf("undefined");
            results[1] = valueOf(flags[0]);

            for (int i = 0; i < count; ++i) {
              results[i + 2] = valueOf(granted[i]);
            }

            return varargsOf(results);
          }
          // Other known types return the identity value or nil, plus the flag the device set. An
          // unknown type returns nil and false.
          if (type >= 0) {
            boolean[] flags = new boolean[1];
            String value = context.device.identity(type, flags);
            return varargsOf(value == null ? NIL : valueOf(value), valueOf(flags[0]));
          }
          return varargsOf(NIL, FALSE);
        }
        case 93:
          context.device.showKeyboard(args.checkboolean(1));
          // Always returns true once the device call completes.
          return valueOf(true);
        case 94:
          switch (args.checkint(1)) {
            case 2:
              return valueOf(context.device.isAirplaneMode());
            case 3:
              return valueOf(context.device.isSilentMode());
            default:
              // Any mode other than 2 or 3 raises an argument error.
              argerror(1, "unknown mode");
              return NONE;
          }
        case 95: {
          int level = context.device.batteryLevel();
          int charging = context.device.chargingState();
          // -1 from the device becomes nil. charging is true only when the state is 1.
          return varargsOf(level != -1 ? valueOf(level) : NIL, charging != -1 ? valueOf(charging == 1) : NIL);
        }
        case 96:
          return valueOf(context.device.signalLevel());
        case 97:
          // A collection runs first. Free and total memory are reported in KiB, truncated to int.
          System.gc();
          return valueOf((int) (Runtime.getRuntime().freeMemory() / 1024L));
        case 98:
          return valueOf((int) (Runtime.getRuntime().totalMemory() / 1024L));
        case 99: {
          Telephony device = context.device;
          String url = args.checkjstring(1);
          // The options are parsed only to raise on bad input. The browser call does not receive
          // them.
          readNetOptions(args, 2);
          return valueOf(device.openBrowser(url));
        }
        case 100: {
          LuaTable table = args.checktable(1);
          LuaString key = args.checkstring(2);
          // The index key is passed through identityTypeIndex, so a name it does not list is
          // looked up as type -1.
          int type = identityTypeIndex(key.toString());
          String value = context.device.identity(type, null);
          if (value != null) {
            LuaString cached = LuaString.valueOf(value);
            // rawset caches the value in the credentials table, so __index is not called again for
            // that key. A null value is not cached and is looked up again next time.
            table.rawset(key, cached);
            return cached;
          }
          return NIL;
        }
        case 101:
          context.device.vibrate(args.checkint(1));
          return NONE;
        case 102:
          args.checktable(1);
          return varargsOf(FALSE, valueOf("not implemented"));
        case 103: {
          LuaTable table = args.checktable(1);
          LuaString key = args.checkstring(2);
          String location = key.toString();
          // Only "sd" and "internal" map to device path types. Other keys query type -1.
          int type = "sd".equals(location) ? 10 : ("internal".equals(location) ? 11 : -1);
          String path = context.device.path(type);
          if (path != null) {
            LuaString cached = LuaString.valueOf(path);
            table.rawset(key, cached);
            return cached;
          }
          return NIL;
        }
        case 104: {
          LuaTable sources = new LuaTable(0, 3);
          boolean[] available = context.gps.getSupported();
          if (available != null) {
            // Only indices 1 to 3 of the support array are reported, each keyed by the matching
            // SOURCES name.
            for (int i = 1; i <= 3; ++i) {
              sources.set(LocationSource2.SOURCES[i], valueOf(available[i]));
            }

            return sources;
          }
          return NIL;
        }
        case 105: {
          Telephony device = context.device;
          boolean force = args.checkboolean(1);
          optCallback(args, 2);
          device.upgrade(force, readRange(args, 3).toString());
          return NONE;
        }
        case 106: {
          // Checks the argument types and returns nil without calling any service.
          args.checkjstring(1);
          args.checkjstring(2);
          args.checkjstring(3);
          args.checkboolean(4);
          optCallback(args, 5);
          return NIL;
        }
        case 107: {
          // Four capabilities are fixed to true, and ehrpd and lte come from the device.
          LuaTable caps = new LuaTable(0, 3);
          caps.set("rtspseek", valueOf(true));
          caps.set("pgdlseek", valueOf(true));
          caps.set("fmp4", valueOf(true));
          caps.set("pgdl", valueOf(true));
          caps.set("ehrpd", valueOf(context.device.hasEhrpd()));
          caps.set("lte", valueOf(context.device.hasLte()));
          return caps;
        }
        case 108:
          // Without TV out the result is nil. Otherwise it is whether TV out is on.
          return context.device.hasTvOut() ? valueOf(context.device.isTvOutOn()) : NIL;
        case 109:
          return NIL;
        case 110:
          // file takes a path, a required non-negative integer mode, a callback and a boolean that
          // defaults to false.
          return wrapStream(context.aio.open(args.checkjstring(1), optNonNegativeInt(args, 2, -1, false), wrapInfo(args, 3), args.optboolean(4, false)));
        case 111:
          // Without a count the stream reads up to Integer.MAX_VALUE.
          checkStream(args, 1).read(optNonNegativeInt(args, 2, Integer.MAX_VALUE, false));
          return NONE;
        case 112:
          // whence defaults to 16, the value published as SEEK_START.
          checkStream(args, 1).seek(args.checklong(2), !args.isnil(3) ? args.checkint(3) : 16);
          return NONE;
        case 113:
          // Returns nothing to Lua and discards whatever size returns.
          checkStream(args, 1).size();
          return NONE;
        case 114:
          context.aio.remove(args.checkjstring(1), wrapInfo(args, 2));
          return NONE;
        case 115:
          context.aio.mkdir(args.checkjstring(1), wrapInfo(args, 2));
          return TRUE;
        case 116:
          context.aio.rmdir(args.checkjstring(1), wrapInfo(args, 2));
          return TRUE;
        case 117: {
          // Indices 0 to 3 are internal, sd, music and videos. Negative entries are left out of
          // the table, and the others are stored as doubles.
          long[] space = context.aio.getFreeSpace();
          LuaTable table = new LuaTable();
          if (space[0] >= 0L) {
            table.set("internal", valueOf((double) space[0]));
          }

          if (space[1] >= 0L) {
            table.set("sd", valueOf((double) space[1]));
          }

          if (space[2] >= 0L) {
            table.set("music", valueOf((double) space[2]));
          }

          if (space[3] >= 0L) {
            table.set("videos", valueOf((double) space[3]));
          }

          return table;
        }
        case 120: {
          // Same delay, interval and repeats rules as schedule.repeated, with the fix callback in
          // argument 1.
          int delay = optNonNegativeInt(args, 2, -1, true);
          int interval = optNonNegativeInt(args, 3, -1, true);
          int repeats = optNonNegativeInt(args, 4, 0, false);
          if (!args.isnil(4)) {
            if (repeats != 1 && interval == 0) {
              throw new IllegalArgumentException("#3 expected a positive number");
            }
          } else if (interval == 0) {
            throw new IllegalArgumentException("#3 expected a positive number");
          }

          return wrapTimer(context.gps.requestFix(new Callback(args.checkfunction(1), context.scheduler), delay, interval, repeats));
        }
        // Decoding runs through the callback in argument 2. The position x and y is optional and
        // defaults to 0.
        case 121: {
          LuaString data = args.checkstring(1);
          // x and y come from arguments 3 and 4, after the callback.
          int x = args.optint(3, 0);
          int y = args.optint(4, 0);
          context.paintEngine.decodeInto(data.m_bytes, data.m_offset, data.m_length, new Decoder(this, args.checkfunction(2), context.scheduler, x, y));
          return NONE;
        }
        case 122: {
          Class type;
          if (imageClass == null) {
            type = ObjectImage.class;
            imageClass = type;
          } else {
            type = imageClass;
          }

          // Argument 1 must be ObjectImage userdata. Its wrapped object is measured by the paint
          // engine.
          ObjectImage image = (ObjectImage) args.checkuserdata(1, type);
          int width = context.paintEngine.imageWidth(image.object);
          int height = context.paintEngine.imageHeight(image.object);
          return varargsOf(valueOf(width), valueOf(height));
        }
        case 123: {
          Visitor drawable = checkDrawable(args, 1);
          // Both sizes must be positive, and non-positive values raise before the tiles are
          // created.
          int width = checkPositiveInt(args, 2);
          int height = checkPositiveInt(args, 3);
          int offsetX = args.optint(4, 0);
          int offsetY = args.optint(5, 0);
          Visitor source = width > 0 && height > 0 ? drawable : null;
          return wrapDrawable(context.paintEngine.createTiles(source, width, height, offsetX, offsetY));
        }
        case 124:
          // Arguments 2 and 3 are required non-negative values, 4 to 7 must each be positive, and
          // 8 defaults to 0.
          return wrapDrawable(context.paintEngine.createNinePatch(checkDrawable(args, 1), optNonNegativeInt(args, 2, -1, true), optNonNegativeInt(args, 3, -1, true), checkPositiveInt(args, 4), checkPositiveInt(args, 5), checkPositiveInt(args, 6), checkPositiveInt(args, 7), args.optint(8, 0)));
        default:
          return NONE;
      }
      // Reached by id 60 after its break. The breaks in id 1 follow error calls.
      result = toByteString(context.codec.decodeBase64(readRange(args, 1)));
    } catch (IllegalArgumentException e) {
      error("bad argument " + e.getMessage() + " to " + name);
      result = NONE;
    }
    return result;
  }

  /**
   * Returns the name the function was registered under.
   */
  @Override
  public final String toString() {
    return name;
  }
}
