package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OsLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * The Lua os library on the platform's terms. getenv, exit, time, clock and date go to the
 * methods the platform overrides, and os.gohome() and os.openurl(url) reach its home screen and
 * browser; difftime, execute, remove, rename, setlocale and tmpname are OsLib's own. The function
 * table is built here, because OsLib's init makes its functions by instantiating this class
 * reflectively, which a platform without a no-argument constructor refuses. os.time() gives
 * milliseconds, as OsLib's does, and os.date takes its time in the same milliseconds.
 */
public abstract class SystemProperties extends OsLib {
  /** The one instance, set when it is constructed; device properties are read through it. */
  public static SystemProperties INSTANCE;

  private static final String[] NAMES = {"clock", "date", "difftime", "execute", "exit", "getenv",
    "remove", "rename", "setlocale", "time", "tmpname", "gohome", "openurl"};
  private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
    "Friday", "Saturday"};
  private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December"};

  /** The time the library was loaded; os.clock counts from it. */
  private long loadTime;

  protected SystemProperties() {
    INSTANCE = this;
  }

  /** The property, or def when the platform has none under that key. */
  public String get(String key, String def) {
    String value = getProperty(key);
    return value != null ? value : def;
  }

  public abstract String getProperty(String key);

  public abstract String getTimeZoneName(TimeZone zone, Calendar date);

  public abstract void exit();

  public abstract boolean inDaylightTime(TimeZone zone, long time, Calendar date);

  public abstract void goHome();

  public abstract boolean openUrl(String url);

  public abstract long currentTimeMillis();

  @Override
  public LuaValue init() {
    LuaTable os = new LuaTable();
    for (int i = 0; i < NAMES.length; i++) {
      os.set(NAMES[i], new OsFunction(this, i, NAMES[i]));
    }
    loadTime = currentTimeMillis();
    env.set("os", os);
    PackageLib.instance.LOADED.set("os", os);
    return os;
  }

  /**
   * os.date: a leading '!' gives UTC, "*t" a table of the fields, anything else is formatted
   * like C's strftime.
   */
  private LuaValue date(String format, long time) {
    TimeZone zone = TimeZone.getDefault();
    if (format.startsWith("!")) {
      zone = TimeZone.getTimeZone("UTC");
      format = format.substring(1);
    }
    Calendar d = Calendar.getInstance(zone);
    d.setTimeInMillis(time);
    if (format.startsWith("*t")) {
      LuaTable t = new LuaTable();
      t.set("year", d.get(Calendar.YEAR));
      t.set("month", d.get(Calendar.MONTH) + 1);
      t.set("day", d.get(Calendar.DAY_OF_MONTH));
      t.set("hour", d.get(Calendar.HOUR_OF_DAY));
      t.set("min", d.get(Calendar.MINUTE));
      t.set("sec", d.get(Calendar.SECOND));
      t.set("wday", d.get(Calendar.DAY_OF_WEEK));
      t.set("yday", d.get(Calendar.DAY_OF_YEAR));
      t.set("isdst", valueOf(inDaylightTime(zone, time, d)));
      return t;
    }
    StringBuffer sb = new StringBuffer();
    format(sb, format, zone, d);
    return valueOf(sb.toString());
  }

  private void format(StringBuffer sb, String format, TimeZone zone, Calendar d) {
    int n = format.length();
    for (int i = 0; i < n; i++) {
      char c = format.charAt(i);
      if (c != '%' || i + 1 >= n) {
        sb.append(c);
        continue;
      }
      int wday = d.get(Calendar.DAY_OF_WEEK) - 1;
      int yday = d.get(Calendar.DAY_OF_YEAR) - 1;
      int hour = d.get(Calendar.HOUR_OF_DAY);
      switch (c = format.charAt(++i)) {
        case 'a': sb.append(DAYS[wday].substring(0, 3)); break;
        case 'A': sb.append(DAYS[wday]); break;
        case 'b': sb.append(MONTHS[d.get(Calendar.MONTH)].substring(0, 3)); break;
        case 'B': sb.append(MONTHS[d.get(Calendar.MONTH)]); break;
        case 'c': format(sb, "%a %b %d %H:%M:%S %Y", zone, d); break;
        case 'd': pad(sb, d.get(Calendar.DAY_OF_MONTH), 2); break;
        case 'H': pad(sb, hour, 2); break;
        case 'I': pad(sb, hour % 12 == 0 ? 12 : hour % 12, 2); break;
        case 'j': pad(sb, yday + 1, 3); break;
        case 'm': pad(sb, d.get(Calendar.MONTH) + 1, 2); break;
        case 'M': pad(sb, d.get(Calendar.MINUTE), 2); break;
        case 'p': sb.append(hour < 12 ? "AM" : "PM"); break;
        case 'S': pad(sb, d.get(Calendar.SECOND), 2); break;
        case 'U': pad(sb, (yday + 7 - wday) / 7, 2); break;
        case 'w': sb.append(wday); break;
        case 'W': pad(sb, (yday + 7 - (wday + 6) % 7) / 7, 2); break;
        case 'x': format(sb, "%m/%d/%y", zone, d); break;
        case 'X': format(sb, "%H:%M:%S", zone, d); break;
        case 'y': pad(sb, d.get(Calendar.YEAR) % 100, 2); break;
        case 'Y': sb.append(d.get(Calendar.YEAR)); break;
        case 'Z': sb.append(getTimeZoneName(zone, d)); break;
        case '%': sb.append('%'); break;
        default:
          argerror(1, "invalid conversion specifier '%" + c + "'");
      }
    }
  }

  private static void pad(StringBuffer sb, int value, int width) {
    String digits = String.valueOf(value);
    for (int i = digits.length(); i < width; i++) {
      sb.append('0');
    }
    sb.append(digits);
  }

  /** One os function; opcode is its index in NAMES. */
  private static final class OsFunction extends VarArgFunction {
    private final SystemProperties owner;

    OsFunction(SystemProperties owner, int opcode, String name) {
      this.owner = owner;
      this.opcode = opcode;
      this.name = name;
    }

    @Override
    public Varargs invoke(Varargs args) {
      try {
        switch (opcode) {
          case 0:
            return valueOf((owner.currentTimeMillis() - owner.loadTime) / 1000.);
          case 1:
            return owner.date(args.optjstring(1, "%c"), args.isnil(2) ? owner.currentTimeMillis() : args.checklong(2));
          case 2:
            return valueOf(owner.difftime(args.checkdouble(1), args.checkdouble(2)));
          case 3:
            return valueOf(owner.execute(args.optjstring(1, null)));
          case 4:
            owner.exit();
            return NONE;
          case 5: {
            String value = owner.getProperty(args.checkjstring(1));
            return value != null ? valueOf(value) : NIL;
          }
          case 6:
            owner.remove(args.checkjstring(1));
            return TRUE;
          case 7:
            owner.rename(args.checkjstring(1), args.checkjstring(2));
            return TRUE;
          case 8: {
            String locale = owner.setlocale(args.optjstring(1, null), args.optjstring(2, "all"));
            return locale != null ? valueOf(locale) : NIL;
          }
          case 9:
            return valueOf((double) owner.currentTimeMillis());
          case 10:
            return valueOf(owner.tmpname());
          case 11:
            owner.goHome();
            return NONE;
          case 12:
            return valueOf(owner.openUrl(args.checkjstring(1)));
        }
        return NONE;
      } catch (IOException e) {
        return varargsOf(NIL, valueOf(e.getMessage()));
      }
    }
  }
}
