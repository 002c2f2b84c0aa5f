/*
 * Exercises the Lua base library through a started Player: each test sends a chunk with
 * player.lua, the chunk prints a tag followed by its results, and run waits for that printed line
 * and strips the tag so assertions compare only the tab-joined values. Tests that change JVM-wide
 * state, the default time zone or system properties, restore it in finally blocks so later tests
 * see the defaults.
 */
package com.symerex.client.symerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The Lua base: print, require and resource, device strings, os, util, and argument errors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuaBaseTest {
  /** Runs the chunk in the player, which prints its results after the tag, and returns them tab-separated. */
  private static String run(Player player, String tag, String lua) {
    player.lua(lua);
    // awaitPrint returns the whole line starting with the tag and a tab, so the substring drops
    // both; for tag '=P' it cuts 3 characters.
    return player.awaitPrint(tag + "\t").substring(tag.length() + 1);
  }

  @Test
  public void printWritesTabSeparatedToStringsToTheLog() throws Exception {
    Player player = Player.start();
    // nil prints as nil, true as true, and a table with __tostring prints that function's result.
    assertEquals("1\tnil\ttrue\tT", run(player, "=P",
        "print('=P', 1, nil, true, setmetatable({}, {__tostring = function() return 'T' end}))"));
  }

  @Test
  public void requireAndResourceReadTheAssets() throws Exception {
    Player player = Player.start();
    // Clearing package.loaded.main makes require load main.lua again, returning true; get runs in
    // an environment whose _PACKAGE is 'images.', so resource looks in images/ and finds
    // clock_font.png but not splash.png. err keeps only pcall's error message, and the gsub folds
    // require's multi-line search report into one line joined by ' | '. The trailing values check
    // that dofile, package.loadlib, math.frexp, math.ldexp and math.log are nil while math.sin
    // still works.
    String out = run(player, "=R", "package.loaded.main = nil\n"
        + "local r = require('main')\n"
        // a function in a module's environment: _PACKAGE 'images.' makes 'x' read images/x
        + "local get = setfenv(function(n) local d = resource(n) return d end, {resource = resource, _PACKAGE = 'images.'})\n"
        + "local function err(...) return select(2, pcall(...)) end\n"
        + "print('=R', r, #resource('splash.png'), #get('clock_font.png'), err(get, 'splash.png'), err(resource, 'nope.png'),"
        + " err(resource, ''), (err(require, 'nosuch'):gsub('\\n%s*', ' | ')), dofile, package.loadlib, math.frexp, math.ldexp, math.log, math.sin(0))");
    long splash = Files.size(Paths.get("src/main/assets/splash.png"));
    // The splash size is read from the asset file rather than fixed here; an empty name fails with
    // the same not-found message as a missing one.
    assertEquals("true\t" + splash + "\t12142\tnot found: 'splash.png'\tnot found: 'nope.png'\tnot found: ''\t"
        + "module 'nosuch' not found: nosuch | no field package.preload['nosuch'] | 'nosuch.lua': cannot open nosuch.lua:"
        + " No such file or directory | no class 'nosuch'\tnil\tnil\tnil\tnil\tnil\t0", out);
    // require ran main.lua from the assets again
    assertEquals(2, Player.prints().stream().filter("main.lua started"::equals).count());
  }

  @Test
  public void deviceStrings() throws Exception {
    // Set before the player starts so device.vm picks it up, and cleared in finally so other tests
    // get the built-in value.
    System.setProperty("vm", "from-java");
    try {
      Player player = Player.start();
      String out = run(player, "=D", "local s = {}\n"
          + "for _, k in ipairs{'hardware', 'firmware', 'platform', 'sysapi', 'vm', 'app', 'player', 'manufacturer'} do\n"
          + "  s[#s + 1] = type(device[k]) == 'string' and device[k] or k .. ' missing' end\n"
          + "print('=D', unpack(s))");
      // A missing or non-string key prints as 'k missing', so positions stay fixed: index 2 is
      // platform, 3 sysapi, 4 vm and 5 app.
      String[] v = out.split("\t");
      assertTrue(v[2], v[2].matches("Android/\\w+/2\\.5\\.84"));
      assertEquals("2.5", v[3]);
      assertEquals("from-java", v[4]); // a property overrides the built-in value
      assertEquals("com.symerex.client.symerex", v[5]);
      assertEquals(8, v.length);
    } finally {
      System.clearProperty("vm");
    }
  }

  @Test
  public void osGetenvTimeAndDate() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // New York is pinned so %Z and isdst give EDT in summer and EST in winter whatever zone the
    // machine uses.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    System.setProperty("app_name", "from-java");
    try {
      Player player = Player.start();
      long before = System.currentTimeMillis();
      // jul and jan are millisecond timestamps in summer and winter, so the same zone shows EDT
      // with isdst true and EST with isdst false, and the winter hour is 7; '!%c' formats epoch 0
      // in UTC, and the unknown %Q specifier raises an argument error caught by pcall.
      String out = run(player, "=O", "local jul, jan = 1719835200000, 1704110400000\n"
          + "print('=O', os.getenv('app_name'), os.getenv('ro.build.version.sdk'), os.getenv('java.version'),"
          + " os.getenv('no.such.name'), os.date('%Y-%m-%d %H:%M:%S %Z %a %b %j %p', jul), os.date('%Z', jan),"
          + " os.date('*t', jul).isdst, os.date('*t', jan).isdst, os.date('*t', jan).hour, os.date('!%c', 0),"
          + " select(2, pcall(os.date, '%Q')), os.time(), os.clock() >= 0)");
      String[] v = out.split("\t");
      // Only the first 11 values are compared exactly, since os.time and os.clock vary;
      // java.version is read back from the JVM's own property, and an unknown name gives nil.
      assertEquals("Lua Player\t35\t" + System.getProperty("java.version") + "\tnil\t"
          + "2024-07-01 08:00:00 EDT Mon Jul 183 AM\tEST\ttrue\tfalse\t7\tThu Jan 01 00:00:00 1970\t"
          + "bad argument #1: invalid conversion specifier '%Q'", String.join("\t", java.util.Arrays.copyOf(v, 11)));
      // os.time returns milliseconds, so it must fall between the clock reading taken before the
      // chunk was sent and the one after its line arrived.
      long now = Long.parseLong(v[11]);
      assertTrue(now >= before && now <= System.currentTimeMillis());
      assertEquals("true", v[12]);
    } finally {
      TimeZone.setDefault(zone);
      System.clearProperty("app_name");
    }
  }

  @Test
  public void osOpenurlAndGohomeStartActivities() throws Exception {
    Player player = Player.start();
    // Both calls start activities on the player's activity; the print only marks that the chunk
    // has run.
    run(player, "=H", "os.openurl('http://example.com/page') os.gohome() print('=H', 1)");
    ShadowActivity activity = shadowOf(player.controller.get());
    Intent home = activity.getNextStartedActivity(); // the most recent first
    assertEquals(Intent.ACTION_MAIN, home.getAction());
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    Intent view = activity.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://example.com/page", view.getDataString());
  }

  @Test
  public void utilCodecs() throws Exception {
    Player player = Player.start();
    // all holds every byte value 0 to 255 once, so the round trips cover the full byte range;
    // util.md5 returns raw bytes, which the gsub turns into lowercase hex to match Java's digest.
    String out = run(player, "=C", "local e64, d64, e32, d32 = util.base64encode, util.base64decode, util.base32encode, util.base32decode\n"
        + "local s = {} for i = 0, 255 do s[#s + 1] = string.char(i) end local all = table.concat(s)\n"
        + "local md = util.md5(all):gsub('.', function(c) return string.format('%02x', c:byte()) end)\n"
        + "print('=C', e64('foob'), e32('foob'), d64('Zm9vYg'), d64('Zm 9v\\r\\nYg=='), d64('Zm9v*Yg=='), d32('MZXW6YQ'), d32('MZX W6Y!Q='),"
        + " d64(e64(all)) == all, d32(e32(all)) == all, util.crc32(all), util.crc32(all:sub(101), util.crc32(all:sub(1, 100))),"
        + " util.crc32(''), md)");
    byte[] all = new byte[256];
    for (int i = 0; i < 256; i++) all[i] = (byte) i;
    CRC32 crc = new CRC32();
    crc.update(all);
    StringBuilder md5 = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(all)) md5.append(String.format("%02x", b));
    // Encoding pads, so 'foob' gives Zm9vYg== and MZXW6YQ=, while the decoders accept missing
    // padding and skip whitespace and stray characters such as '*' and '!'. A previous CRC passed
    // as the second argument continues it, so the CRC of bytes 101 to 256 seeded with that of
    // bytes 1 to 100 equals the CRC of all 256; an empty string gives 0.
    assertEquals("Zm9vYg==\tMZXW6YQ=\tfoob\tfoob\tfoob\tfoob\tfoob\ttrue\ttrue\t" + crc.getValue()
        + "\t" + crc.getValue() + "\t0\t" + md5, out);
  }

  @Test
  public void utilBitFields() throws Exception {
    Player player = Player.start();
    // Fields pack from the high end: P(4, 10, 4, 3) is 10 shifted left 4 plus 3, which is 163, and
    // a value wider than its field is masked, so 0x1f in 4 bits gives 15. Unpacking 0x12345678 as
    // 8, 8, 16 gives 0x12, 0x34 and 0x5678, that is 18, 52 and 22136. Widths 16 and 17 total 33
    // bits, over the 32-bit limit, and raise the error.
    String out = run(player, "=B", "local P, U = util.packbits, util.unpackbits\n"
        + "local function u(...) return table.concat({U(...)}, ',') end\n"
        + "print('=B', P(4, 10, 4, 3), P(4, 0x1f), P(32, 5), u(0xA3, 4, 4), u(0x12345678, 8, 8, 16), u(4294967295, 16, 16),"
        + " u(P(16, 0xffff, 16, 1), 16, 16), u(5, 32), select(2, pcall(P, 16, 1, 17, 1)))");
    assertEquals("163\t15\t5\t10,3\t18,52,22136\t65535,65535\t65535,1\t5\twidth of all bit fields exceeds 32", out);
  }

  @Test
  public void utilLogAndSyslog() throws Exception {
    Player player = Player.start();
    // util.log drops its first argument and prints the rest like print; the task scheduled at 0
    // raises an error, and the one at 200 ms reads util.syslog after it, whose last entry must
    // carry that error, then calls syslog with an argument to get an argument error.
    player.lua("util.log('level', '=L', 1, nil)\n"
        + "schedule.delay(function() error('boom in task') end, 0)\n"
        + "schedule.delay(function() local s = util.syslog() print('=S', s[#s], select(2, pcall(util.syslog, 1))) end, 200)");
    assertEquals("=L\t1\tnil", player.awaitPrint("=L\t"));
    String out = player.awaitPrint("=S\t");
    assertTrue(out, out.matches("=S\t.*boom in task\tbad argument"));
  }

  @Test
  public void libraryErrorsNameTheFunction() throws Exception {
    Player player = Player.start();
    // A zero period for schedule.repeated is rejected as argument 3, and the message ends with the
    // function's name.
    assertEquals("bad argument #3 expected a positive number to repeated",
        run(player, "=E", "print('=E', select(2, pcall(schedule.repeated, function() end, 0, 0)))"));
  }
}
