/*
 * Drives each paint function through Lua in a live player and checks the result on the rendered
 * screen or in what Lua returns. Before each test, start launches a new Player, defines show,
 * which sets a root list of a full black fill followed by its arguments, and stores quad, a 20x20
 * PNG. The lua method wraps each body in pcall and prints the results under a unique tag so that
 * awaitPrint can pick out the reply. The await method polls until one pixel has a color, and
 * pixels asserts a color at coordinate pairs.
 */
package com.symerex.client.symerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.function.IntBinaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.Bounds;

/** Each paint job run from Lua in the player, read back from the screen or from what Lua returns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {
  /**
   * These are opaque ARGB values as getPixel reports them; Lua passes 0xRRGGBB, so 0xFF0000 reads
   * back as R, and the black background reads as K.
   */
  static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF, K = 0xFF000000;
  /**
   * This counter is static, so tags keep growing across the tests of one JVM and each awaited tag
   * is new.
   */
  static int calls;
  Player p;

  @Before
  public void start() throws Exception {
    // Player.start returns once main.lua has printed that it started.
    p = Player.start();
    // Because show paints black first, any unpainted pixel reads as K. The quadrants of quad are
    // each 10x10: R top-left, G top-right, B bottom-left and W bottom-right.
    lua("function show(...) paint.setroot(paint.list(paint.fill(0), ...)) end quad = "
        + png(20, 20, (x, y) -> y < 10 ? (x < 10 ? R : G) : (x < 10 ? B : W)));
  }

  /** pcall's results of body, tab-joined. */
  String lua(String body) {
    // For example, the third call gets the tag T3: and prints it ahead of pcall's results.
    String tag = "T" + ++calls + ":";
    p.lua("print('" + tag + "', pcall(function() " + body + " end))");
    // print separates its values with tabs, so skipping the tag and one tab leaves, for example,
    // "true\t20", or "false" and the error message.
    return p.awaitPrint(tag).substring(tag.length() + 1);
  }

  Bitmap await(int x, int y, int color) {
    // Player.await idles 20 ms per try and fails after 15 s; the bitmap is drawn again after the
    // match.
    p.await(() -> p.screen().getPixel(x, y) == color, "pixel " + x + "," + y);
    return p.screen();
  }

  void pixels(Bitmap s, int color, int... xy) {
    // Coordinates come in x,y pairs, and the failure message names the pair that failed.
    for (int i = 0; i < xy.length; i += 2) assertEquals(xy[i] + "," + xy[i + 1], color, s.getPixel(xy[i], xy[i + 1]));
  }

  /** A PNG made with Bitmap.compress, as a Lua string literal. */
  static String png(int w, int h, IntBinaryOperator color) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, color.applyAsInt(x, y));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The quality setting is ignored for PNG, which is lossless, so the decoded colors are exact.
    b.compress(Bitmap.CompressFormat.PNG, 100, out);
    StringBuilder s = new StringBuilder("\"");
    // Masking with 255 turns Java's signed bytes into 0..255, so -1 becomes the Lua decimal escape
    // \255.
    for (byte v : out.toByteArray()) s.append(String.format("\\%03d", v & 255));
    return s.append('"').toString();
  }

  @Test
  public void setrootAndFill() {
    lua("paint.setroot(paint.fill(0xFF0000))");
    // The checks cover both far corners, 0,0 and 319,469.
    pixels(await(0, 0, R), R, 319, 469);
    // Fill bounds are x, y, width, height, so 10,20,30,40 covers 10..39 by 20..59. The next checks
    // probe just inside and just outside that area.
    lua("device.screen[1].setroot(paint.list(paint.fill(0), paint.fill(0x00FF00, 10, 20, 30, 40)))");
    Bitmap s = await(10, 20, G);
    pixels(s, G, 39, 59);
    pixels(s, K, 9, 20, 40, 59, 39, 60);
  }

  @Test
  public void imageDecodeAndSize() {
    // paint.image returns the image with its width and height. The 5,6 arguments place img there
    // for the later show. A bad string gives nil, which ends pcall's results.
    assertEquals("true\t20\t20\t20\t20\tnil", lua("local d, w, h = paint.image(quad, 5, 6) img = d "
        + "local sw, sh = paint.size(d) return w, h, sw, sh, paint.image('junk')"));
    // Decoding is asynchronous and calls back with the image and its size; for junk it calls back
    // with a single nil.
    lua("paint.decode(quad, function(d, w, h) show(img, d) print('decoded', w, h) end, 40, 50) "
        + "paint.decode('junk', function(...) print('junk', select('#', ...), ...) end)");
    assertEquals("decoded\t20\t20", p.awaitPrint("decoded"));
    assertEquals("junk\t1\tnil", p.awaitPrint("junk"));
    Bitmap s = await(40, 50, R);
    // The white quadrant of d ends at 59,69 (40+19, 50+19), and that of img ends at 24,25 (5+19,
    // 6+19).
    pixels(s, W, 59, 69, 24, 25);
    pixels(s, R, 5, 6);
    // 4,6 lies just left of img, and 25,26 lies just past its bottom-right corner.
    pixels(s, K, 4, 6, 25, 26);
  }

  @Test
  public void transAndClipNestedAndDeep() {
    // f translated by 200,200 and clipped from 205,210 shows red only from that point to 219,219.
    // The two nested green clips intersect to 30..59 by 220..249. The white fill is drawn last, so
    // await waits on it.
    lua("local f, d = paint.fill(0xFF0000, 0, 0, 20, 20), paint.fill(0xFF0000) for i = 1, 63 do d = paint.clip(d, 0, 0, 320, 470) end "
        + "show(paint.trans(f, 100), paint.clip(paint.trans(f, 200, 200), 205, 210), paint.clip(paint.clip(paint.fill(0x00FF00), "
        + "10, 200, 50, 50), 30, 220, 50, 50), paint.trans(paint.clip(paint.fill(0x0000FF), 0, 0, 10, 10), 150, 300), d, "
        + "paint.fill(0xFFFFFF, 0, 0, 10, 10))");
    Bitmap s = await(0, 0, W);
    pixels(s, R, 100, 0, 119, 19, 205, 210, 219, 219);
    pixels(s, G, 30, 220, 59, 249);
    pixels(s, B, 150, 300, 159, 309);
    pixels(s, K, 99, 0, 120, 0, 204, 215, 210, 209, 29, 230, 60, 249, 59, 250, 160, 305, 149, 300);
  }

  @Test
  public void listBothForms() {
    // row copies c into t alongside the selector fields and shifts the list down by y. The first
    // list skips the nil argument.
    lua("local c = {} for i = 1, 5 do c[i] = paint.fill(0xFFFFFF, i * 10 - 10, 0, 10, 10) end "
        + "local function row(t, y) for i = 1, 5 do t[i] = c[i] end return paint.trans(paint.list(t), 0, y) end "
        + "local buf = paint.buffer(50, 60) paint.render(buf, paint.list(paint.list(c[1], c[2], nil, c[4], c[5]), row({i=2}, 10), "
        + "row({i0=1, i1=3}, 20), row({i0=1, n=2}, 30), row({i1=4, n=paint.var(2)}, 40), row({i=paint.var(1), n=3}, 50))) "
        + "paint.setroot(paint.list(paint.fill(0xFF0000), paint.toimage(buf)))");
    // The render goes to a 50x60 buffer, so anything not white in that area reads as 0.
    Bitmap s = await(0, 0, W);
    StringBuilder rows = new StringBuilder();
    // Samples the center of each 10x10 cell, covering six rows of five cells, with a space after
    // each row.
    for (int y = 5; y < 60; y += 10, rows.append(' ')) for (int x = 5; x < 50; x += 10) rows.append(s.getPixel(x, y) == W ? 1 : 0);
    // Reading the rows back, i picks one zero-based index (i=2 gives c[3]), and i0..i1 is
    // half-open (1,3 gives c[2], c[3]). n counts forward from i0 or i, or back from i1 (i1=4, n=2
    // gives c[3], c[4]), and it can be a paint.var.
    assertEquals("11011 00100 01100 01100 00110 01110 ", rows.toString());
  }

  @Test
  public void ninepatchTilesItsEdgesAndMiddle() {
    // Borders 4 wide, red with a yellow top-left corner; the middle columns are 2 green, 2 blue.
    lua("local n = paint.image(" + png(12, 12, (x, y) -> x < 4 && y < 4 ? 0xFFFFFF00 : x < 4 || x >= 8 ? R : x < 6 ? G : B)
        + ") show(paint.trans(paint.ninepatch(n, 4, 4, 12, 12, 38, 30), 100, 100), "
        + "paint.trans(paint.ninepatch(n, 4, 4, 12, 12, 38, 30, paint.BORDER), 200, 100))");
    // The plain patch is 38x30 at 100,100, so 138,115 and 100,130 fall outside it. The BORDER
    // patch at 200,100 tiles only its edges, leaving 204,115 and 220,120 black.
    Bitmap s = await(100, 100, 0xFFFFFF00);
    pixels(s, G, 104, 115, 108, 115, 132, 115, 133, 101, 204, 101, 233, 128);
    pixels(s, B, 106, 115, 131, 128, 206, 101);
    pixels(s, R, 134, 115, 137, 129, 134, 100, 100, 126, 200, 115, 237, 115);
    pixels(s, K, 138, 115, 100, 130, 204, 115, 220, 120);
  }

  @Test
  public void glyph() {
    // The source rectangles pick quad's green and blue quadrants. The second is drawn 5x10 at
    // 80,50, so blue spans x 80..84 and 85,55 stays black.
    lua("local img = paint.image(quad) show("
        + "paint.glyph(img, 10, 0, 10, 10, 32767, 32767, 50, 50), paint.glyph(img, 0, 10, 10, 10, 5, 10, 80, 50))");
    Bitmap s = await(50, 50, G);
    pixels(s, G, 59, 59);
    pixels(s, B, 80, 50, 84, 59);
    pixels(s, K, 60, 55, 49, 55, 85, 55);
  }

  @Test
  public void videoSetsTheWindowWhereVideoShows() throws Exception {
    Object root = p.engine().display.host;
    // viewport is private, so it is read by reflection.
    Field viewport = root.getClass().getDeclaredField("viewport");
    viewport.setAccessible(true);
    lua("show(paint.video(20, 30, 40, 50))");
    // Polls up to 100 times, 50 ms apart. Bounds takes left, top, right and bottom, so 20,30 with
    // a size of 40x50 gives 60,80.
    for (int i = 0; i < 100 && !new Bounds(20, 30, 60, 80).equals(viewport.get(root)); i++) p.idle(50);
    assertEquals(new Bounds(20, 30, 60, 80), viewport.get(root));
  }

  @Test
  public void paintVariablesAnimateTheScreen() {
    lua("x = paint.var(0) c = paint.var(0xFF0000) show(paint.fill(c, x, 0, 10, 10))");
    await(5, 5, R);
    p.idle(300);
    // Judging by the checks, a table gives x a 300 ms move to 100, so right afterwards x still
    // lies below 100. A plain number changes c at once to 65280, which is 0x00FF00.
    String[] v = lua("paint.setvars(x, {300, 100}, c, 0x00FF00) return paint.getvars(x, c)").split("\t");
    int x = Integer.parseInt(v[1]);
    assertTrue("starts from 0: " + x, x >= 0 && x < 100);
    assertEquals("65280", v[2]);
    pixels(await(105, 5, G), K, 5, 5, 99, 5);
    assertEquals("true\t100", lua("return paint.getvars(x)"));
  }

  @Test
  public void fontsAndText() {
    // The text is drawn three ways, at baselines 30, 80 and 130. The call returns the line height,
    // ascent, descent and three widths.
    String[] v = lua("local f, lh, asc, desc = paint.font('sans', 0xFFFFFF, 20, paint.BOLD + paint.UNDERLINE) "
        + "show(f:text('Hi', 10, 30), paint.text(f, 'Hi', 10, 80), paint.text{f, 'Hi', x=10, y=130}) "
        + "return lh, asc, desc, f:measure('Hi'), f:measure('HiHi'), f:measure('')").split("\t");
    int asc = Integer.parseInt(v[2]), desc = Integer.parseInt(v[3]), w = Integer.parseInt(v[4]);
    // The line height must cover ascent plus descent, and "HiHi" must be wider than "Hi".
    assertTrue(asc > 0 && desc > 0 && Integer.parseInt(v[1]) >= asc + desc && w > 0 && Integer.parseInt(v[5]) > w);
    assertEquals("0", v[6]);
    // Waits on the last text: its box runs from asc above baseline 130 to desc below it, and from
    // x 10 across the measured width.
    p.await(() -> white(p.screen(), 10, 130 - asc, 10 + w, 130 + desc) > 10, "text");
    Bitmap s = p.screen();
    for (int y : new int[] {30, 80}) assertTrue(white(s, 10, y - asc, 10 + w, y + desc + 3) > 10);
    // No white may appear left of x 10, or from 2 pixels past the text's end to x 100, in the top
    // 150 rows.
    assertEquals(0, white(s, 0, 0, 10, 150) + white(s, 12 + w, 0, 100, 150));
  }

  /**
   * Counts pure-white pixels in the half-open box from x0,y0 to x1,y1.
   */
  static int white(Bitmap s, int x0, int y0, int x1, int y1) {
    int n = 0;
    for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) n += s.getPixel(x, y) == W ? 1 : 0;
    return n;
  }

  @Test
  public void offscreenBufferRenderAndImage() {
    // The image is taken before the buffer is refilled red, and the screen checks show it keeps
    // cyan with magenta at 10,5.
    assertEquals("true\t30\t20", lua("local buf = paint.buffer(30, 20) "
        + "paint.render(buf, paint.list(paint.fill(0x00FFFF), paint.fill(0xFF00FF, 10, 5, 5, 5))) local img = paint.toimage(buf) "
        + "paint.render(buf, paint.fill(0xFF0000)) show(paint.trans(img, 200, 200)) "
        + "return paint.size(img)"));
    Bitmap s = await(200, 200, 0xFF00FFFF);
    // 229,219 is the last pixel of the 30x20 image at 200,200, and magenta covers 210..214 by
    // 205..209.
    pixels(s, 0xFF00FFFF, 229, 219, 209, 205);
    pixels(s, 0xFFFF00FF, 210, 205, 214, 209);
    pixels(s, K, 230, 219, 229, 220);
  }

  @Test
  public void counterCountsRepaints() {
    // Index 0 is pcall's "true", and index 1 is the count.
    int before = Integer.parseInt(lua("return paint.counter(1)").split("\t")[1]);
    lua("paint.setroot(paint.fill(0x00FF00))");
    await(0, 0, G);
    p.await(() -> Integer.parseInt(lua("return paint.counter()").split("\t")[1]) > before, "counter");
    // counter(2) returns no values.
    assertEquals("true\t0", lua("return select('#', paint.counter(2))"));
  }

  @Test
  public void screenConfigAndSize() {
    Bitmap s = p.screen();
    // Lua's screen size must match the drawn decor view.
    assertEquals("true\t" + s.getWidth() + "\t" + s.getHeight(), lua("local s = device.screen[1] return s.width, s.height"));
    Activity a = p.controller.get();
    // config returns 0 and also sets the given fill as the root.
    assertEquals("true\t0", lua("return device.screen[1].config(device.LANDSCAPE + device.SCREEN_FULL, paint.fill(0xFF0000))"));
    await(0, 0, R);
    // The orientation and the fullscreen flag show up on the activity later, so they are polled.
    p.await(() -> a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && full(a), "landscape, full");
    lua("device.screen[1].config(device.PORTRAIT + device.SCREEN_NORMAL)");
    p.await(() -> a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && !full(a), "portrait");
  }

  static boolean full(Activity a) {
    return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
  }

  @Test
  public void wrongArgumentsRaiseErrorsNamingThemAndLeaveNothingBehind() {
    // err returns pcall's error message for each bad call. setroot runs afterwards to show the
    // state is still usable.
    String[] e = lua("local v, bg, red = paint.var(200), paint.fill(0), paint.fill(0xFF0000, 0, 0, 10, 10) "
        + "local function err(...) return select(2, pcall(...)) end "
        + "local e = {err(paint.fill), err(paint.list, {bg, 3}), err(paint.ninepatch, bg, 1, 1, 0, 2, 3, 4), "
        + "err(paint.video, 0, 0, -1, 3), err(paint.fill, v, v, v, v, {})} "
        + "paint.setroot(paint.list(bg, paint.trans(red, 50, 60))) return unpack(e)").split("\t");
    // These are the expected argument numbers for the five calls in order; slot 0 is pcall's
    // "true".
    String[] arg = {"", "#1", "#2", "#4", "#3", "#5"};
    for (int i = 1; i < arg.length; i++) assertTrue(e[i], e[i].contains("bad argument " + arg[i]));
    // 200,200 is where the rejected fill with v as its bounds would draw; it must stay black.
    pixels(await(50, 60, R), K, 200, 200);
  }
}
