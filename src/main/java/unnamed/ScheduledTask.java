package unnamed;

/**
 * A scheduled task.
 */
public final class ScheduledTask implements Frame {
  /**
   * schedule instance
   * @serial
   */
  private final Scheduler scheduler;

  /**
   * task method
   * @serial
   */
  private Handler2 callback;

  /**
   * arguments to task method
   * @serial
   */
  private Object[] args;

  /**
   * count of execution life cycles
   * @serial
   */
  private int remaining;

  /**
   * optional recurring period
   * @serial
   */
  private int period;


  /** Creates a task from a scheduler, optional arguments and an entry method.
   * @param scheduler a scheduler.
   * @param callback a thunk;
   * @param args optional arguments.
   * @param remaining count.
   * @param period interval
   */
  protected ScheduledTask(Scheduler scheduler, Handler2 callback, Object[] args, int remaining, int period) {
    this.scheduler = scheduler;

    this.callback = callback;
    this.args = args;
    this.remaining = remaining;
    this.period = period;
  }

  /**
   * Gets the current count of executions
   * @param task arg for pending task.
   * @return pending task count.
   */
  static int pendingCount(ScheduledTask task) {
    return task.remaining;
  }

  /** Cancels a scheduled task.
   * @return true if the job was succesfully cancelled.
   */
  @Override
  public final synchronized boolean cancel() {
    boolean result;
    try {
      // Clearing the count makes a queued task do nothing when it comes due, and stops enqueue()
      // accepting it again. Returns true only if runs were left.
      result = this.remaining > 0;
      this.remaining = 0;
    } catch (Exception ex) {
      this.scheduler.log.logError("task.cancel", ex);
      result = false;
    }

    return result;
  }

  /** Tells whether the task has no runs left.
   * @return true if the job is complete.
   */
  @Override
  public final synchronized boolean isDone() {
    return this.remaining == 0;
  }


  /** Runs the callback once and reschedules the task while runs remain.
   */
  final synchronized void execute() {
    try {
      if (this.remaining > 0) {
        try {
          // The count drops before the callback, so a callback that cancels or checks isDone()
          // sees this run already counted.
          --this.remaining;
          this.callback.handle(this.args);
        } finally {
          // This sits in finally, so a throwing callback still repeats. Period 0 requeues the task
          // as due at once.
          if (this.remaining > 0) {
            Scheduler.schedule(this.scheduler, this, this.period);
          } else {
            // The last run wakes any thread waiting on this task's monitor.
            this.notifyAll();
          }

        }
      }
    } catch (Throwable ex) {
      // Errors, including those from rescheduling, are logged and never reach the worker loop.
      this.scheduler.log.logError("task.execute: ", ex);
    }

  }
}
