/*
 * Runs a dedicated "Animation" thread that calls owner.tick() every frameDelay (33 ms) of the
 * owner scheduler's clock, from a schedule call until cancel. schedule, cancel and run share
 * scheduled, lastFrame and nextFrameTime under the object's monitor. schedule wakes the waiting
 * loop with notify, and cancel parks it by pushing nextFrameTime to Integer.MAX_VALUE. getTime
 * gives callers a steady clock: the time of the current frame while scheduled, the live scheduler
 * time otherwise. stop interrupts the thread, which ends run.
 */
package unnamed;

final
class AnimationThread implements Runnable {

    private final Thread thread;
    private volatile boolean scheduled;
    private static int threadPriority = 6;
    private static int frameDelay = 33;
    /**
     * Scheduler time at which the last frame began; getTime returns it while scheduled.
     */
    private volatile int lastFrame;
    private final ScreenHost owner;
    /**
     * Integer.MAX_VALUE whenever no frame is scheduled.
     */
    private volatile int nextFrameTime;

    AnimationThread(ScreenHost owner) {
        this.owner=owner;
        this.scheduled = false;
        this.lastFrame = 0;
        this.thread = new Thread(this, "Animation");
        this.thread.setPriority(AnimationThread.threadPriority);
        this.nextFrameTime = Integer.MAX_VALUE;
        this.thread.start();
    }

    public final int getLastFrame() {
        return this.lastFrame;
    }

    public final int getTime() {
        int time = 0;
        synchronized(this) {
            if(this.scheduled) {
                time = this.lastFrame;
            } else {
                time = this.owner.scheduler.elapsedMillis();
            }

            return time;
        }
    }

    public final void schedule() {
        // The unlocked read of the volatile flag skips the lock when already scheduled; the check
        // is repeated under the lock because another thread may have scheduled in between.
        if(!this.scheduled) {
            synchronized(this) {
                if(!this.scheduled) {
                    // Keeps frames at least frameDelay apart: with lastFrame 1000 and now 1010 the
                    // next frame is at 1033, but if now is 1100 it runs at once.
                    this.nextFrameTime = Math.max(this.lastFrame + AnimationThread.frameDelay, this.owner.scheduler.elapsedMillis());
                    // Until the first frame runs, getTime reads now, not the time of a frame
                    // long past, which would read tracks attached since then before their start.
                    this.lastFrame = this.owner.scheduler.elapsedMillis();
                    this.scheduled = true;
                    this.notify();
                }
            }
        }

    }

    public final void cancel() {
        if(this.scheduled) {
            synchronized(this) {
                if(this.scheduled) {
                    this.nextFrameTime = Integer.MAX_VALUE;
                    this.scheduled = false;
                }
            }
        }

    }

    public final void stop() {
        this.thread.interrupt();
    }

    @Override
    public final void run() {
        while(true) {
            try {
                int now;
                synchronized(this) {
                    while(true) {
                        // The clock is read again after each wait, because wait can return early
                        // through notify or a spurious wakeup, and schedule or cancel may have
                        // moved nextFrameTime in the meantime.
                        if(this.nextFrameTime <= (now = this.owner.scheduler.elapsedMillis())) {
                            break;
                        }

                        // While cancelled the wait is effectively unbounded, until schedule calls
                        // notify.
                        this.wait(this.nextFrameTime - now);
                    }

                    this.lastFrame = now;
                    this.nextFrameTime = now + AnimationThread.frameDelay;
                }

                // tick runs outside the lock, so schedule, cancel and getTime are not blocked
                // while a frame is drawn.
                this.owner.tick();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                this.owner.logger.logError("anim.run", e);
            }
        }
    }
}
