package unnamed;

import android.os.SystemClock;

/**
 * A task scheduler timed by the uptime clock.
 */
public final class Clock extends Scheduler {

  /**
   * uptime when the class was loaded.
   * @serial
   */
  private static final long startUptime = SystemClock.uptimeMillis();

  public Clock(LogBuffer log) {
    super(log);
  }

  /**
   * Converts an uptime to time elapsed since the class was loaded.
   * @return elapsed milliseconds.
   * @param time uptime in milliseconds
   */
  public static int toElapsed(long time) {
    // The cast to int wraps after about 24.8 days of uptime.
    return (int)(time - startUptime);
  }

  /**
   * the current uptime less the start time.
   * @return elapsed milliseconds.
   */
  @Override
  public final int elapsedMillis() {
    // Uptime is not moved by wall-clock changes, unlike Scheduler's version. Queue due times still
    // use currentTimeMillis.
    return (int)(SystemClock.uptimeMillis() - startUptime);
  }

  /**
   * Wakes the scheduler thread.
   */
  public final void wake() {
    // Uses the scheduler's own monitor, which is the one its worker waits on.
    synchronized(this) {
      this.notify();
    }
  }
}
