package unnamed;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * A standard threaded scheduler.
 *
 */
public class Scheduler extends Thread implements Invoker {
  /**
   * container for scheduled events.
   * @serial */
  private TimedQueue queue;

  /** weak references to threads awaited while stopping.
   * @serial */
  private ObjectQueue awaitedThreads;

  /** tasks run once stopping has begun.
   * @serial */
  private Stack shutdownHooks;

  /**
   * lifecycle state.
   * @serial */
  private int state;

  private final long startTime;
  private final Object lock;

  /**
   * the log that task errors go to.
   * @serial
   */
  public final LogBuffer log;

  /**
   * Makes a scheduler from a text log.
   * @param log log for the scheduler.
   */
  public Scheduler(LogBuffer log) {
    super("Schedule");

    this.startTime = System.currentTimeMillis();
    this.lock = new Object();
    this.queue = new TimedQueue();
    // State 0 is running, 1 stopping and 2 stopped; only run() sets 2.
    this.state = 0;
    this.log = log;
    // The worker starts here, before any subclass constructor body runs.
    this.start();
  }

  static Frame schedule(Scheduler scheduler, ScheduledTask task, int delay) {
    return scheduler.enqueue(task, delay);
  }

  /**
   * Enqueues an event in the scheduler.
   * @param task event to schedule.
   * @param delay start delay..
   * @return the object for cancellation, or null.
   */
  private Frame enqueue(ScheduledTask task, int delay) {
    Object result;
    synchronized(this) {
      // Refused once stopped, or when the task has no runs left (e.g. after cancel()); null is
      // returned then.
      if (this.state == 2 || ScheduledTask.pendingCount(task) <= 0) {
        result = null;
      } else {
        // Due time is the wall-clock time now plus delay in milliseconds.
        if (this.queue.insert(System.currentTimeMillis() + (long)delay, task) == 0) {
          this.notify();
        }

        result = task;
      }
    }

    return (Frame)result;
  }

  /**
   * Polls for the next job.
   * @return the next task.
   */
  private synchronized ScheduledTask nextTask() {
    do {
      try {
        // Jobs pushed by addShutdownHook() run only once stopping has begun, newest
        // first and ahead of timed tasks.
        if (this.state == 1 && this.shutdownHooks != null && !this.shutdownHooks.isEmpty()) {
          return (ScheduledTask)this.shutdownHooks.pop();
        }

        if (!this.queue.isEmpty() && System.currentTimeMillis() >= this.queue.peekTime()) {
          return (ScheduledTask)this.queue.poll();
        }

        // While running, this waits until notified or until the head task is due, then checks
        // again.
        if (this.state == 0) {
          if (this.queue.isEmpty()) {
            this.wait();
          } else {
            long waitTime = this.queue.peekTime() - System.currentTimeMillis();
            if (waitTime > 0L) {
              this.wait(waitTime);
            }
          }
          continue;
        }

        // Once stopping, due tasks still run but undue ones are abandoned. The worker ends when no
        // awaited thread is still alive.
        if (this.awaitedThreads == null || this.awaitedThreads.isEmpty()) {
          return null;
        }

        Object ref = this.awaitedThreads.poll();
        Thread thread = (Thread)((WeakReference)ref).get();
        // Live threads go back on the queue and are checked again every 250 ms; dead or collected
        // ones are dropped.
        if (thread != null && thread.isAlive()) {
          this.awaitedThreads.add(ref);
          this.wait(250L);
        }
      } catch (InterruptedException ex) {
        // An interrupt is logged and polling resumes.
        this.log.add("nextTask: " + ex.toString());
      }
    } while(true);
  }

  @Override
  public final Frame addShutdownHook(Handler2 callback, Thread thread, Object[] args) {
    // Args are not stored and the thread argument is unused. Null is returned once stopping has
    // begun.
    ScheduledTask task = new ScheduledTask(this, callback, null, 1, 0);
    synchronized(this) {
      if (this.state != 0) {
        task = null;
      } else {
        if (this.shutdownHooks == null) {
          this.shutdownHooks = new Stack();
        }

        this.shutdownHooks.push(task);
      }
    }

    return task;
  }

  @Override
  public final Frame startJob(Handler2 callback, Object[] args, int delay, int period, int count) {
    if (callback == null) {
      throw new IllegalArgumentException("callback");
    } else if (delay < 0) {
      throw new IllegalArgumentException("delay");
    } else if (period < 0) {
      throw new IllegalArgumentException("period");
    } else if (count < 0) {
      throw new IllegalArgumentException("count");
    } else {
      // count 0 means effectively unlimited runs.
      int runs = count == 0 ? Integer.MAX_VALUE : count;
      return this.enqueue(new ScheduledTask(this, callback, args, runs, period), delay);
    }
  }

  @Override
  public final synchronized void shutdown() {
    // Waiting on the worker thread would never end, since only the worker sets state 2.
    if (Thread.currentThread() == this) {
      throw new IllegalStateException();
    } else {
      if (this.state == 0) {
        this.state = 1;
        this.notify();
      }

      // An interrupt does not end the wait; it is kept for the caller once the worker has stopped.
      boolean interrupted = false;
      while(this.state != 2) {
        try {
          this.wait();
        } catch (InterruptedException ex) {
          interrupted = true;
        }
      }

      if (interrupted) {
        Thread.currentThread().interrupt();
      }

    }
  }

  @Override
  public final void submit(Handler2 callback, Object[] args) {
    try {
      // Runs on the caller's thread under the same lock as run(), so it never overlaps a scheduled
      // task. It is skipped once stopped, and failures are logged, not thrown.
      synchronized(this.lock) {
        if (this.state != 2) {
          callback.handle(args);
        }
      }
    } catch (Throwable ex) {
      this.log.logError("task.invoke: ", ex);
    }

  }

  @Override
  public int elapsedMillis() {
    return (int)(System.currentTimeMillis() - this.startTime);
  }

  @Override
  public final Frame invoke(Handler2 callback, Object[] args) {
    ScheduledTask task = new ScheduledTask(this, callback, args, 1, 0);
    // The task is returned even when enqueue refused it, in which case it never runs.
    this.enqueue(task, 0);
    return task;
  }

  /**
   * job scheduling code.
   */
  @Override
  public void run() {
    try {
      while(true) {
        ScheduledTask task = this.nextTask();
        if (task == null) {
          break;
        }

        synchronized(this.lock) {
          task.execute();
        }
        Thread.yield();
      }
    } finally {
      // Marks the scheduler stopped and wakes shutdown() however the loop ended.
      synchronized(this) {
        this.state = 2;
        this.notify();
      }
    }

  }
}
