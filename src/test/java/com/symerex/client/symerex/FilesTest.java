/*
 * Exercises the player's Lua file API (aio), its key-value cache and the env broadcasts by running
 * Lua chunks in a started Player and checking what they print. For aio tests, PRELUDE defines
 * global run, nxt and cb: run stores a list of step functions and starts the first, and cb's
 * callback prints each event and calls nxt on CLOSED, ERROR, REMOVED or CREATED, so a step begins
 * only after the previous one ends. The Java run waits for "steps done" and returns every print,
 * which only() then filters by the callback's name. Files live in a "t" folder under the app's
 * files dir, shown to Lua as D.
 */
package com.symerex.client.symerex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.DeviceUtils;

/** aio files and folders, the cache and the env broadcasts, from Lua run in the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {
  /** run{step, ...} runs each step after the previous one ends; cb(name, closeOn) prints "name EVENT a b". */
  private static final String PRELUDE = "local N = {}\n"
      + "for _, k in ipairs{'CLOSED','DATA','FILE','DIR','OPENED','WRITTEN','EOD','DETAILS','SIZE','SEEKED','REMOVED',"
      + "'CREATED','ERROR'} do N[aio[k]] = k end\n"
      + "local steps\n"
      + "function nxt() local s = table.remove(steps, 1); if s then s() else print('steps done') end end\n"
      + "function run(list) steps = list; nxt() end\n"
      + "function cb(name, closeOn) return function(h, ev, a, b)\n"
      + "  if ev == aio.DETAILS then for _, r in ipairs(a) do print(name..' DETAILS '..r[1]..' '..r[3]) end\n"
      + "  else local s = name..' '..N[ev]; if a then s = s..' '..a end; if b then s = s..' '..b end; print(s) end\n"
      + "  if ev == closeOn then aio.close(h) end\n"
      + "  if ev == aio.CLOSED or ev == aio.ERROR or ev == aio.REMOVED or ev == aio.CREATED then nxt() end\n"
      + "end end\n";

  /**
   * Set in setUp; the cache test replaces it with a second start, and Player.launch stops the
   * earlier player before launching the new one.
   */
  private Player player;
  private File dir;

  @Before
  public void setUp() throws Exception {
    // Returns only after main.lua has printed "main.lua started", so the chunks run later find the
    // engine up.
    player = Player.start();
    dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t");
    // The folder must exist before tests write into it; mkdirs is a no-op when it already does.
    dir.mkdirs();
  }

  /** Runs the steps with D set to the test's folder and returns the prints of the step callbacks. */
  private List<String> run(String steps) {
    // One chunk holds the prelude, D and the step table; a trailing comma after the last step is
    // valid Lua.
    player.lua(PRELUDE + "local D = '" + dir + "'\nrun{" + steps + "}");
    // Blocks until nxt finds the step list empty, so every step has reported its end.
    player.awaitPrint("steps done");
    // Holds every print since launch, including main.lua's, which is why the tests filter with
    // only().
    return Player.prints();
  }

  private static List<String> only(List<String> lines, String name) {
    List<String> out = new ArrayList<>();
    // The space keeps "rw OPENED" out of "r", but "r write\t..." does start with "r ", so the mode
    // test skips that first entry.
    for (String line : lines) if (line.startsWith(name + " ")) out.add(line);
    return out;
  }

  private String disk(String name) throws Exception {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
  }

  @Test
  public void fileIsWrittenSeekedSizedAndReadBack() throws Exception {
    // Trace: 'hello world' is 11 bytes, the seek to 6 puts 'WORLD' over bytes 6 to 10, so the size
    // stays 11 and the read-backs see "hello WORLD".
    List<String> out = run("function() local f = aio.file(D..'/a.txt', aio.FMODE_WRITE, cb('w', aio.SIZE))\n"
        + "  aio.write(f, 'hello world'); aio.seek(f, 6); aio.write(f, 'WORLD'); aio.size(f) end,\n"
        + "function() aio.read(aio.file(D..'/a.txt', aio.FMODE_READ, cb('r', aio.EOD))) end,\n"
        + "function() aio.fread(D..'/a.txt', cb('fread', aio.EOD)) end,\n");
    assertEquals(asList("w OPENED", "w WRITTEN", "w SEEKED 6", "w WRITTEN", "w SIZE 11", "w CLOSED"), only(out, "w"));
    assertEquals(asList("r OPENED", "r DATA hello WORLD", "r EOD", "r CLOSED"), only(out, "r"));
    assertEquals(asList("fread OPENED", "fread DATA hello WORLD", "fread EOD", "fread CLOSED"), only(out, "fread"));
    assertEquals("hello WORLD", disk("a.txt"));
  }

  @Test
  public void foldersAreListedMadeAndRemoved() throws Exception {
    Files.write(new File(dir, "a.txt").toPath(), "x".getBytes());
    // Registers 100 total, 10 free and 7 available blocks for the storage root; the availfs check
    // expects the 7 available blocks times 4096 bytes.
    ShadowStatFs.registerStats(DeviceUtils.getStorageRoot(RuntimeEnvironment.getApplication()), 100, 10, 7);
    // mkdir, rmdir and remove pass no closeOn, since CREATED or REMOVED already advance the chain;
    // the availfs step has no callback and so calls nxt itself.
    List<String> out = run("function() aio.mkdir(D..'/sub', cb('mkdir')) end,\n"
        + "function() aio.dir(D, cb('dir', aio.EOD)) end,\n"
        + "function() aio.dir(D, cb('details', aio.DETAILS), true) end,\n"
        + "function() aio.dir(nil, cb('roots', aio.EOD)) end,\n"
        + "function() aio.rmdir(D..'/sub', cb('rmdir')) end,\n"
        + "function() aio.remove(D..'/a.txt', cb('remove')) end,\n"
        + "function() local t = aio.availfs(); print('availfs '..t.internal..' '..tostring(t.music)); nxt() end,\n");
    assertEquals(asList("mkdir CREATED"), only(out, "mkdir"));
    List<String> listed = only(out, "dir");
    // The order of sub and a.txt is not fixed, so only the last two lines are checked in order and
    // the two entries by containsAll.
    assertEquals(asList("dir EOD", "dir CLOSED"), listed.subList(2, 4));
    assertTrue(listed.toString(), listed.containsAll(asList("dir DIR sub", "dir FILE a.txt")));
    assertTrue(out.toString(), only(out, "details").containsAll(asList("details DETAILS sub dir", "details DETAILS a.txt file")));
    assertEquals(asList("roots DIR /", "roots EOD", "roots CLOSED"), only(out, "roots"));
    assertEquals(asList("rmdir REMOVED"), only(out, "rmdir"));
    assertEquals(asList("remove REMOVED"), only(out, "remove"));
    assertEquals(asList("availfs " + 7 * 4096 + " nil"), only(out, "availfs"));
    // Empty once rmdir and remove have taken both entries.
    assertEquals(0, dir.list().length);
  }

  /** Table listings left open hold no place among the two operations that run at once. */
  @Test
  public void openTableListingsLetLaterOperationsRun() {
    // The two detailed listings get no closeOn and stay open, so the step calls nxt itself; mkdir
    // then reporting CREATED shows the open listings did not block it.
    List<String> out = run("function() aio.dir(D, cb('t1'), true) aio.dir(D, cb('t2'), true) nxt() end,\n"
        + "function() aio.mkdir(D..'/sub', cb('mkdir')) end,\n");
    assertEquals(asList("mkdir CREATED"), only(out, "mkdir"));
  }

  @Test
  public void missingFileOrFolderGivesError() {
    // With no closeOn, each ERROR moves the chain on.
    List<String> out = run("function() aio.fread(D..'/none', cb('file')) end,\n"
        + "function() aio.dir(D..'/none', cb('dir')) end,\n"
        + "function() aio.remove(D..'/none', cb('remove')) end,\n");
    assertEquals(asList("file ERROR -1 file does not exist"), only(out, "file"));
    assertEquals(asList("dir ERROR -1 java.io.IOException: not a directory"), only(out, "dir"));
    assertEquals(asList("remove ERROR -1 java.io.IOException: delete failed"), only(out, "remove"));
  }

  @Test
  public void cacheStoresAndSurvivesARestart() throws Exception {
    // Trace of the sync print: 'two\0' is 4 bytes, so both its length and filesize are 4; a stored
    // key has status 2, and the missing 'x' gives nil, status -1 and filesize -1.
    player.lua("cache.put('a.b', 'one'); cache.put('c/d', 'two\\0')\n"
        + "local k = cache.keys(); table.sort(k)\n"
        + "print('sync', cache.get('a.b'), #cache.get('c/d'), cache.get('x'), table.concat(k, ','), cache.status('a.b'),"
        + " cache.status('x'), cache.filesize('c/d'), cache.filesize('x'), cache.availfs() > 0)\n"
        + "cache.put('e', 'three', function(r) cache.get('e', function(d) cache.keys(function(t) table.sort(t)\n"
        + "  print('async', r, d, table.concat(t, ',')) end) end) end)");
    assertEquals("sync\tone\t4\tnil\ta.b,c/d\t2\t-1\t4\t-1\ttrue", player.awaitPrint("sync"));
    assertEquals("async\t0\tthree\ta.b,c/d,e", player.awaitPrint("async"));
    // The new launch clears the log, so the prints awaited next come only from the restarted
    // player.
    player = Player.start();
    player.lua("print('restarted', cache.get('a.b'), cache.status('e'))\n"
        + "cache.clear(function(r) print('cleared', r, #cache.keys(), cache.get('a.b')) end)");
    assertEquals("restarted\tone\t2", player.awaitPrint("restarted"));
    assertEquals("cleared\t0\t0\tnil", player.awaitPrint("cleared"));
  }

  @Test
  public void modesDecideHowTheFileOpens() throws Exception {
    Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
    // Trace: FMODE_WRITE does not truncate, so 'J' turns "hello" into "Jello", append makes
    // "Jello!", and rw writes 'Y' at 0, giving "Yello!", from which a 3-byte read at 0 returns
    // "Yel" and the size is 6; FMODE_TRUNCATE then empties it.
    List<String> out = run("function() aio.write(aio.file(D..'/a.txt', aio.FMODE_WRITE, cb('w', aio.WRITTEN)), 'J') end,\n"
        + "function() aio.write(aio.file(D..'/a.txt', aio.FMODE_APPEND, cb('a', aio.WRITTEN)), '!') end,\n"
        + "function() local f = aio.file(D..'/a.txt', aio.FMODE_READ + aio.FMODE_WRITE, cb('rw', aio.EOD))\n"
        + "  aio.write(f, 'Y'); aio.seek(f, 0); aio.read(f, 3) end,\n"
        + "function() local f = aio.file(D..'/a.txt', aio.FMODE_READ, cb('r', aio.SIZE))\n"
        + "  print('r write', pcall(aio.write, f, 'x')); aio.size(f) end,\n"
        + "function() print('bad mode', pcall(aio.file, D..'/a.txt', 5, cb('x'))); nxt() end,\n"
        + "function() aio.size(aio.file(D..'/a.txt', aio.FMODE_TRUNCATE, cb('t', aio.SIZE))) end,\n");
    assertEquals(asList("w OPENED", "w WRITTEN", "w CLOSED"), only(out, "w"));
    assertEquals(asList("rw OPENED", "rw WRITTEN", "rw SEEKED 0", "rw DATA Yel", "rw EOD", "rw CLOSED"), only(out, "rw"));
    // The refused write fails inside pcall before OPENED is printed, so it is the first "r " line.
    assertTrue(out.toString(), only(out, "r").get(0).matches("r write\tfalse\t.*file not opened for writing.*"));
    assertEquals(asList("r OPENED", "r SIZE 6", "r CLOSED"), only(out, "r").subList(1, 4));
    // Mode 5 is rejected at once, with no callback to call nxt, so the step calls it.
    assertTrue(out.toString(), only(out, "bad").get(0).matches("bad mode\tfalse\t.*unknown mode.*"));
    assertEquals(asList("t OPENED", "t SIZE 0", "t CLOSED"), only(out, "t"));
    assertEquals("", disk("a.txt"));
  }

  @Test
  public void seekOriginsAndBounds() throws Exception {
    Files.write(new File(dir, "a.txt").toPath(), "0123456789".getBytes());
    // Trace on "0123456789": -3 from the end gives 7; reading 1 byte leaves the position at 8, so
    // -2 from current gives 6; -50 from the end stops at 0; reading 2 bytes from 4 gives "45"; 99
    // is not an origin.
    List<String> out = run("function() local f = aio.file(D..'/a.txt', aio.FMODE_READ, cb('s', aio.SIZE))\n"
        + "  print('s bad', pcall(aio.seek, f, 0, 99))\n"
        + "  aio.seek(f, -3, aio.SEEK_END); aio.read(f, 1); aio.seek(f, -2, aio.SEEK_CURRENT)\n"
        + "  aio.seek(f, -50, aio.SEEK_END); aio.seek(f, 4); aio.read(f, 2); aio.size(f) end,\n");
    assertTrue(out.toString(), only(out, "s").get(0).matches("s bad\tfalse\t.*invalid mode.*"));
    // Index 0 is the 's bad' line.
    assertEquals(asList("s OPENED", "s SEEKED 7", "s DATA 7", "s EOD", "s SEEKED 6", "s SEEKED 0", "s SEEKED 4",
        "s DATA 45", "s EOD", "s SIZE 10", "s CLOSED"), only(out, "s").subList(1, 12));
  }

  /** Queued operations run in order, and a read larger than one chunk delivers every byte. */
  @Test
  public void queuedOperationsRunInOrderAndBigReadsLoseNothing() throws Exception {
    StringBuilder text = new StringBuilder();
    // Each line is 11 bytes, so the file holds 22000.
    for (int i = 1; i <= 2000; i++) text.append(String.format("line %05d\n", i));
    Files.write(new File(dir, "big.txt").toPath(), text.toString().getBytes());
    // DATA arrives in parts that are joined at each EOD; a 0 seek from the current position
    // reports 21000, and the open-ended read returns the last 1000 bytes.
    List<String> out = run("function() all, parts, eods = '', {}, 0\n"
        + "  for i = 1, 2000 do all = all..string.format('line %05d\\n', i) end\n"
        + "  local f = aio.file(D..'/big.txt', aio.FMODE_READ, function(h, ev, a)\n"
        + "    if ev == aio.DATA then parts[#parts + 1] = a\n"
        + "    elseif ev == aio.EOD then local s = table.concat(parts); parts = {}; eods = eods + 1\n"
        + "      print('big EOD', #s, s == (eods == 1 and all:sub(1, 21000) or all:sub(21001)))\n"
        + "      if eods == 2 then aio.close(h) end\n"
        + "    elseif ev == aio.SEEKED then print('big SEEKED', a)\n"
        + "    elseif ev == aio.CLOSED then nxt() end end)\n"
        + "  aio.read(f, 21000); aio.seek(f, 0, aio.SEEK_CURRENT); aio.read(f) end,\n"
        + "function() aio.fread(D..'/big.txt', function(h, ev, a) if ev == aio.DATA then parts[#parts + 1] = a\n"
        + "  elseif ev == aio.EOD then print('big fread', table.concat(parts) == all); aio.close(h); nxt() end end) end,\n");
    assertEquals(asList("big EOD\t21000\ttrue", "big SEEKED\t21000", "big EOD\t1000\ttrue", "big fread\ttrue"), only(out, "big"));
  }

  /** A key with a space, a slash and a non-ASCII letter is kept; a queued write is seen at once; a clear drops earlier
   *  writes only, and leaves one file in the app's cache folder. */
  @Test
  public void keysAreFilesAndQueuedWritesAreSeen() throws Exception {
    // The put with a callback is queued, yet the get just after it already returns 'v'.
    player.lua("cache.put('sp ace/\u00fc', '!')\n"
        + "cache.put('q', 'v', function() end)\n"
        + "local k = cache.keys(); table.sort(k); print('keys', cache.get('q'), table.concat(k, '|'))");
    assertEquals("keys\tv\tq|sp ace/\u00fc", player.awaitPrint("keys"));
    Application app = RuntimeEnvironment.getApplication();
    // 'y' is queued before the clear and 'z' after it, so only 'z' is left.
    player.lua("cache.put('y', 'before', function() end); cache.clear(function() end)\n"
        + "cache.put('z', 'after', function() print('after clear', table.concat(cache.keys(), '|')) end)");
    assertEquals("after clear\tz", player.awaitPrint("after clear"));
    File[] files = app.getDir("cache", Context.MODE_PRIVATE).listFiles();
    assertEquals(1, files.length);
    assertTrue(files[0].isFile());
  }

  /**
   * The final receiver runs last with whatever result data the player's receiver set; result[0]
   * marks arrival so null data can still be told apart from no answer.
   */
  private String[] envRead(Application app) {
    String[] result = new String[2];
    app.sendOrderedBroadcast(new Intent("com.symerex.client.symerex.env.read"), null, new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        result[0] = "received";
        result[1] = getResultData();
      }
    }, null, Activity.RESULT_CANCELED, null, null);
    // Waiting runs the main looper, which delivers the ordered broadcast.
    player.await(() -> result[0] != null, "env.read result");
    return result;
  }

  @Test
  public void envBroadcastsWriteAndReadEnvLua() {
    Application app = RuntimeEnvironment.getApplication();
    Intent write = new Intent("com.symerex.client.symerex.env.write").putExtra("com.symerex.command.lua", "x = 1");
    app.sendBroadcast(write);
    // Status 2 means stored, as in the cache test.
    player.await(() -> player.engine().cache.status("env.lua") == 2, "env.lua stored");
    player.lua("print('env', cache.get('env.lua'))");
    assertEquals("env\tx = 1", player.awaitPrint("env\t"));
    assertEquals("x = 1", envRead(app)[1]);
    // An empty script removes env.lua, so its status becomes -1 and the read returns null data.
    app.sendBroadcast(write.putExtra("com.symerex.command.lua", ""));
    player.await(() -> player.engine().cache.status("env.lua") == -1, "env.lua removed");
    assertNull(envRead(app)[1]);
  }
}
