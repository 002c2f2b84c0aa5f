/*
 * Drives media playback through the player's Lua media API and through the DRM library, on
 * Robolectric's ShadowMediaPlayer. start declares the clip and installs a create listener that
 * records each shadow player in players, then loads a Lua callback that prints every event by
 * name; allEvents and events read those prints back as one ' | '-joined string, and awaitEvents
 * polls it while pass advances the main looper. surface hands each new video view its surface, and
 * call switches the shadow telephony state so tests can check how calls preempt and block
 * playback.
 */
package com.symerex.client.symerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.android.RootLayout;
import com.symerex.lib.mobidrm.MobiMKPlayerSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Cursor2;
import unnamed.EntryRecord;
import unnamed.LogBuffer;
import unnamed.SessionFactory;
import unnamed.StateListener;

/** media.* in the player (MediaPlayback, CallStateMonitor) and the DRM library (MobiMKPlayerSource, PlaybackImpl). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
  private static final String URL = "http://127.0.0.1/clip.mp4";
  /**
   * Each MediaPlayer shadow in creation order; tests use the first one to check play state, volume
   * and final state.
   */
  private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
  private Player p;
  /**
   * The video view given a surface last, so surface waits for a different one and can be called
   * again for a second player.
   */
  private View surfaced;

  /** Declares the clip (1 s, prepared in 100 ms, width x height) and starts the player with a printing callback cb. */
  private MediaInfo start(int width, int height) throws Exception {
    return start(width, height, 1000);
  }

  private MediaInfo start(int width, int height, int duration) throws Exception {
    // Duration in ms and a preparation delay of 100 ms; the info is registered only for URL, so
    // other data sources are unknown to the shadow.
    MediaInfo info = new MediaInfo(duration, 100);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
    // Sets the shadow's video size when the player is created, so SIZE reports width and height.
    ShadowMediaPlayer.setCreateListener((mp, s) -> {
      ReflectionHelpers.setField(s, "videoWidth", width);
      ReflectionHelpers.setField(s, "videoHeight", height);
      players.add(s);
    });
    p = Player.start();
    // names inverts the numeric constants of media, so cb prints a line such as 'ev STARTED'
    // instead of a code.
    p.lua("names = {} for k, v in pairs(media) do if type(v) == 'number' then names[v] = k end end\n"
        + "function cb(h, code, ...) print('ev', names[code], ...) end");
    return info;
  }

  /** The events printed so far, STATUS left out. */
  private static String allEvents() {
    return Player.prints().stream().filter(s -> s.startsWith("ev\t") && !s.startsWith("ev\tSTATUS"))
        .map(s -> s.substring(3).replace('\t', ' ')).collect(Collectors.joining(" | "));
  }

  /** The same without the stall monitor's PLAYING and BUFFERING, which come when its thread next looks. */
  private static String events() {
    // For 'STARTED | BUFFERING 0 | PLAYING | STOPPED' this leaves 'STARTED | STOPPED'; the second
    // replace drops a separator left dangling at the end.
    return allEvents().replaceAll("(PLAYING|BUFFERING \\d+)( \\| |$)", "").replaceAll(" \\| $", "");
  }

  /** Lets ms pass on the main looper's clock as in real time, undrawn. */
  private static void pass(int ms) throws InterruptedException {
    // Each 20 ms step advances the looper clock and also sleeps, so threads outside the looper
    // keep pace with it.
    for (int t = 0; t < ms; t += 20, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  private void awaitEvents(String text) throws InterruptedException {
    // Fails after 20 seconds, naming the events seen so far.
    for (long end = System.currentTimeMillis() + 20000; !events().contains(text); pass(20))
      assertTrue("events '" + text + "'; got: " + events(), System.currentTimeMillis() < end);
  }

  private RootLayout root() {
    // The first child of the activity's content view is the player's RootLayout.
    return (RootLayout) ((ViewGroup) p.controller.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Gives the newest video view its surface (1x1 until resized), as the window does on a device. */
  private FakeSurfaceHolder surface() {
    // A video view is present when the root has three children, and it sits at index 1.
    p.await(() -> root().getChildCount() == 3 && root().getChildAt(1) != surfaced, "a video view");
    surfaced = root().getChildAt(1);
    FakeSurfaceHolder holder = shadowOf((SurfaceView) surfaced).getFakeSurfaceHolder();
    // Calling surfaceCreated by hand and then reporting a 1x1 size mirrors the window attaching a
    // surface to the view.
    for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
    holder.emitSurfaceChanged(1, 1, 1);
    return holder;
  }

  private void call(int state) {
    // Changing the shadow's call state drives the player's reaction to calls starting and ending.
    shadowOf((TelephonyManager) p.controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
  }

  @Test
  public void playShowsVideoInPaintVideoRectangleAndReportsEvents() throws Exception {
    MediaInfo info = start(320, 240, 2000);
    // At 100 ms the shadow invokes the player's buffering listener with 50 percent, which shows up
    // as PROGRESS 50.
    info.scheduleEventAtOffset(100, (mp, s) -> ((MediaPlayer.OnBufferingUpdateListener)
        ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 50));
    info.scheduleBufferUnderrunAtOffset(200, 3000); // the stall monitor reports BUFFERING, then PLAYING
    // paint.video(20, 40, 200, 100) places the video at x 20, y 40, 200 wide and 100 high, giving
    // the bounds 20,40,220,140 checked below.
    p.lua("paint.setroot(paint.list(paint.fill(0x203060), paint.video(20, 40, 200, 100)))\n"
        + "h = media.play('" + URL + "', cb, {tvout = true}) print('opened')");
    p.awaitPrint("opened");
    FakeSurfaceHolder holder = surface();
    // The player asks the holder for the video's own size; answering with the matching
    // surfaceChanged completes the resize.
    p.awaitPrint("setFixedSize 320x240");
    holder.emitSurfaceChanged(1, 320, 240);
    awaitEvents("END_OF_MEDIA");
    View v = surfaced;
    assertEquals("20,40,220,140", v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom());
    // Gives the stall monitor time to report before the handle is closed.
    pass(2500);
    p.lua("media.close(h)");
    awaitEvents("CLOSED");
    String e = allEvents();
    // SIZE and STARTED come first, PROGRESS and a BUFFERING then PLAYING pair in between,
    // END_OF_MEDIA next and CLOSED last.
    assertTrue(e, e.matches("SIZE 320 240 \\| STARTED \\| .*PROGRESS 50 \\| .*BUFFERING .* PLAYING \\| END_OF_MEDIA \\| CLOSED"));
    // Closing removes the video view, leaving the root with one child.
    p.await(() -> root().getChildCount() == 1, "the video view removed");
  }

  @Test
  public void playerControls() throws Exception {
    start(0, 0);
    p.lua("h = media.player('" + URL + "', cb) print('opened', media.duration(h), media.volume(h))");
    // Before preparation the duration is -1 and the volume starts at 100.
    assertEquals("opened\t-1\t100", p.awaitPrint("opened"));
    surface();
    p.awaitPrint("onPrepared");
    p.lua("media.setvolume(h, 50) media.start(h)");
    awaitEvents("STARTED");
    // media.stop pauses with STOPPED, and settime seeks to 600 ms before playback restarts.
    p.lua("media.stop(h) print('paused', media.duration(h), media.volume(h)) media.settime(h, 600) media.start(h)");
    // After preparation the duration is the declared 1000 ms, and the volume keeps the 50 set
    // earlier.
    assertEquals("paused\t1000\t50", p.awaitPrint("paused"));
    p.awaitPrint("onSeekComplete");
    p.lua("print('time', media.time(h) >= 600) media.close(h)");
    assertEquals("time\ttrue", p.awaitPrint("time"));
    awaitEvents("CLOSED");
    // Closing a playing handle reports STOPPED before CLOSED.
    assertEquals("STARTED | STOPPED | STARTED | STOPPED | CLOSED", events());
  }

  @Test
  public void callPreemptsPlaybackAndEndsResumable() throws Exception {
    start(0, 0);
    p.lua("h = media.play('" + URL + "', function(h, code, ...) cb(h, code, ...)\n"
        + " if code == media.RESUMABLE then media.start(h) end end) print('opened')");
    p.awaitPrint("opened");
    surface();
    awaitEvents("STARTED");
    // Off-hook preempts playback: PREEMPTED is reported and the shadow stops playing.
    call(TelephonyManager.CALL_STATE_OFFHOOK);
    awaitEvents("PREEMPTED");
    assertFalse(players.get(0).isReallyPlaying());
    call(TelephonyManager.CALL_STATE_IDLE);
    // Going idle reports RESUMABLE, and the callback's media.start produces the second STARTED.
    awaitEvents("PREEMPTED | RESUMABLE | STARTED");
    p.await(() -> players.get(0).isReallyPlaying(), "playing again");
  }

  /** A caller of the DRM library, as README.md shows it; the listener records the events by method name. */
  private Cursor2 drmPlay(List<String> events, EntryRecord options) throws Exception {
    start(0, 0);
    StateListener listener = (StateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {StateListener.class}, (o, m, a) -> events.add(m.getName() + (a.length > 1 ? " " + a[a.length - 1] : "")));
    SessionFactory drm = new MobiMKPlayerSource(new LogBuffer(true), p.controller.get(), root(), new byte[16]);
    Cursor2 player = drm.open(URL, listener, options);
    player.start();
    surface();
    return player;
  }

  @Test
  public void drmLibraryPlaysClearUrlOnStandIn() throws Exception {
    List<String> events = new CopyOnWriteArrayList<>();
    Cursor2 player = drmPlay(events, new EntryRecord());
    p.await(() -> events.contains("started"), "STARTED; got " + events);
    call(TelephonyManager.CALL_STATE_OFFHOOK);
    call(TelephonyManager.CALL_STATE_IDLE);
    player.start();
    p.await(() -> events.contains("endOfMedia"), "END_OF_MEDIA; got " + events);
    player.close();
    // Status events are filtered out; the call in between shows as preempted and resumable, and
    // closing after the end reports stopped then closed.
    assertEquals("[started, preempted, resumable, started, endOfMedia, stopped, closed]", events.stream().filter(s -> !s.startsWith("status")).collect(Collectors.toList()).toString());
  }

  @Test
  public void drmLicenceIsRefusedWithError() throws Exception {
    List<String> events = new CopyOnWriteArrayList<>();
    drmPlay(events, new EntryRecord(null, null, null, null, 0, 0, 0, new byte[] {1, 2, 3}, 0, 3, 0, false, null, 0L));
    p.await(() -> events.stream().anyMatch(s -> s.startsWith("error")), "ERROR; got " + events);
    assertEquals("error -2147483634", events.get(events.size() - 1)); // MK_E_NSUP
    // The refusal comes before any data source is set, leaving the shadow in IDLE.
    assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState()); // the content never reached the player
  }

  @Test
  public void repeatedCallsAreIgnoredAndFailuresReportError() throws Exception {
    MediaInfo info = start(0, 0);
    // The shadow raises a MediaPlayer error with what 1 and extra -1004, 300 ms into playback.
    info.scheduleErrorAtOffset(300, 1, -1004);
    // Before preparation, start then two stops yield a single STOPPED, and the later start twice
    // yields one STARTED: repeats in the same state are dropped.
    p.lua("h = media.play('" + URL + "', cb) media.start(h) media.stop(h) media.stop(h) print('opened')");
    p.awaitPrint("opened");
    surface();
    p.awaitPrint("onPrepared");
    p.lua("media.start(h) media.start(h)");
    awaitEvents("ERROR");
    // The second close is ignored; the missing URL has no MediaInfo, so its player fails with
    // ERROR.
    p.lua("media.close(h) media.close(h) g = media.play('http://127.0.0.1/missing', cb)");
    awaitEvents("CLOSED");
    surface();
    awaitEvents("CLOSED | ERROR");
    // The exception text after the second ERROR is cut so the assertion does not depend on it.
    assertEquals("STOPPED | STARTED | ERROR what=1, extra=-1004; url=" + URL + " | CLOSED | ERROR",
        events().replaceAll(" java.lang.IllegalArgumentException.*", ""));
  }

  @Test
  public void noPlayerStartsDuringACall() throws Exception {
    start(0, 0);
    // The call is in progress before play, so the player is created but not prepared.
    call(TelephonyManager.CALL_STATE_OFFHOOK);
    p.lua("c = media.play('" + URL + "', cb)");
    surface();
    p.awaitPrint("call in progress - won't prepare");
    // No events arrive while the call lasts; going idle then starts playback.
    p.idle(300);
    assertEquals("", events());
    call(TelephonyManager.CALL_STATE_IDLE);
    awaitEvents("STARTED");
  }

  @Test
  public void volumeFollowsTheExponentialCurve() throws Exception {
    start(0, 0);
    p.lua("h = media.player('" + URL + "', cb)");
    p.await(() -> !players.isEmpty(), "a MediaPlayer");
    // Each pair is a media volume and the expected left-channel gain times 1e6, fitting 2^(v/100)
    // - 1: 50 gives sqrt(2) - 1 = 0.414214, 25 gives 0.189207, 100 gives 1 and 0 gives 0.
    for (int[] v : new int[][] {{0, 0}, {50, 414214}, {100, 1000000}, {25, 189207}}) {
      p.lua("media.setvolume(h, " + v[0] + ") print('vol', media.volume(h))");
      assertEquals("vol\t" + v[0], p.awaitPrint("vol\t" + v[0]));
      assertEquals(v[1], Math.round(players.get(0).getLeftVolume() * 1e6));
    }
  }
}
