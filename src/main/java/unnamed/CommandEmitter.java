package unnamed;

import org.luaj.vm2.LuaValue;

/**
 * The Lua callback of one media player (media.player, media.play). The player's events arrive on
 * Android threads; each is posted to the scheduler as fn(player, code, ...), so the function
 * runs on the script thread. The codes are the media library's.
 */
final class CommandEmitter implements StateListener, Handler2 {
  private final LuaValue fn;
  private final LocationResult context;

  CommandEmitter(LuaValue fn, LocationResult context) {
    this.fn = fn;
    this.context = context;
  }

  private void post(LuaValue[] args) {
    context.scheduler.invoke(this, args);
  }

  private void post(MediaHandle player, int code) {
    post(PlatformLib.argsWithInt(player, PlatformLib.getMediaLib(), code));
  }

  /** STARTED. */
  @Override
  public final void started(MediaHandle player) {
    post(player, 1);
  }

  /** STOPPED. */
  @Override
  public final void stopped(MediaHandle player) {
    post(player, 2);
  }

  /** BUFFERING. */
  @Override
  public final void buffering(MediaHandle player, int time) {
    post(PlatformLib.argsWithInts(player, PlatformLib.getMediaLib(), 3, time));
  }

  /** PLAYING. */
  @Override
  public final void playing(MediaHandle player) {
    post(player, 4);
  }

  /** END_OF_MEDIA. */
  @Override
  public final void endOfMedia(MediaHandle player) {
    post(player, 5);
  }

  /** SIZE. */
  @Override
  public final void size(MediaHandle player, int width, int height) {
    post(PlatformLib.argsWithIntPair(player, PlatformLib.getMediaLib(), 6, width, height));
  }

  /** STATUS. */
  @Override
  public final void status(MediaHandle player, String text) {
    post(PlatformLib.argsWithName(player, PlatformLib.getMediaLib(), 7, text));
  }

  /** PREEMPTED. */
  @Override
  public final void preempted(MediaHandle player) {
    post(player, 8);
  }

  /** RESUMABLE. */
  @Override
  public final void resumable(MediaHandle player) {
    post(player, 9);
  }

  /** CLOSED. */
  @Override
  public final void closed(MediaHandle player) {
    post(player, 0);
  }

  /** ERROR. */
  @Override
  public final void error(MediaHandle player, String message) {
    post(PlatformLib.argsWithName(player, PlatformLib.getMediaLib(), -1, message));
  }

  /** ERROR. */
  @Override
  public final void error(MediaHandle player, String message, int value) {
    post(PlatformLib.argsWithNameAndInt(player, PlatformLib.getMediaLib(), -1, message, value));
  }

  /** ERROR. */
  @Override
  public final void error(MediaHandle player, String message, String code) {
    post(PlatformLib.argsWithTwoNames(player, PlatformLib.getMediaLib(), -1, message, code));
  }

  /** PROGRESS. */
  @Override
  public final void progress(MediaHandle player, int percent) {
    post(PlatformLib.argsWithInts(player, PlatformLib.getMediaLib(), 11, percent));
  }

  /** Runs on the script thread. */
  @Override
  public final void handle(Object[] args) {
    fn.invoke((LuaValue[]) args);
  }
}
