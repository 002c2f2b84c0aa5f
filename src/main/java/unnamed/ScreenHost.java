/*
 * Builds scene nodes, variable slots and tracks through its factory methods, and runs the
 * per-frame animation of the registered screens. setScreen and setTracks schedule the
 * AnimationThread, and tick posts this Runnable to a screen host's UI thread. There run takes the
 * frame time, visits each screen's root with the shared PaintRecorder and invalidates the dirty
 * rectangles. getValues and setTracks read and replace slot links at the animation thread's time,
 * and image bytes go to an ImageDecoderThread.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Drives animation for one active AnimatedScreen plus every other screen held in a weak set. State
 * flags are guarded by the animation thread's monitor, and each frame is posted to a screen host
 * as this Runnable.
 */
public abstract class ScreenHost implements Encoder, Runnable, Handler2 {
    private volatile boolean running;
    /**
     * Counts run passes that got past the running check.
     */
    private volatile int tickCount;
    /**
     * Frame time of the last run after tracks changed; it is passed as step until tracks change
     * again.
     */
    private int lastStep;
    private volatile AnimatedScreen activeScreen;
    /**
     * A single recorder is reused for every screen, so after each animateScreen it describes only
     * the screen just visited.
     */
    private final PaintRecorder animator;
    /**
     * Set from posting until run finishes; tick does nothing while it is set, so at most one frame
     * is queued.
     */
    private volatile boolean ticking;
    /**
     * Whether the last run left any recorder output dirty; while true cancelIfIdle does not
     * cancel.
     */
    private volatile boolean redrawPending;
    private final AnimationThread animationThread;
    private final ImageDecoderThread decoder;
    private final WeakSet screenSet;
    private volatile boolean screenChanged;
    private volatile boolean framesUpdated;
    public final LogBuffer logger;
    public final Invoker scheduler;

    public ScreenHost(LogBuffer logger, Invoker scheduler) {
        this.running = true;
        this.tickCount = 0;
        this.lastStep = 0;
        this.ticking = false;
        this.redrawPending = false;
        this.screenChanged = false;
        this.framesUpdated = false;
        this.logger = logger;
        this.scheduler = scheduler;
        this.animator = new PaintRecorder(this);
        // Creating the decoder starts its thread and registers it with scheduler, so scheduler
        // must be assigned before this line.
        this.animationThread = new AnimationThread(this);
        this.decoder = new ImageDecoderThread(this);
        this.screenSet = new WeakSet();
    }

    /**
     * Size and root are copied under the region's monitor so that visiting runs without
     * holding it. Returns true only when a non-empty dirty rect was invalidated.
     */
    private boolean animateScreen(int frame, int step, SizedRegion region, Bounds lastVideoRect) {
        int width;
        int height;
        Visitor root;
        synchronized(region) {
            width = region.width;
            height = region.height;
            root = region.root;
        }

        // Prepares the recorder for this frame and region size, handing it the video rectangle
        // stored from the previous frame.
        this.animator.reset(frame, lastVideoRect, width, height);

        // A VirtualMachineError such as a stack overflow from a deeply nested scene is logged with
        // the depth reached instead of escaping; flush runs either way.
        try {
            root.visit(this.animator);
        } catch (VirtualMachineError e) {
            this.logger.add("animateStep: likely stack overflow, depth=" + this.animator.depth);
        } finally {
            this.animator.flush();
        }

        // The region turns the recorder's bounds and video rectangle into the area to repaint;
        // null or empty means nothing is invalidated.
        Bounds dirty = region.computeDirtyRegion(step, this.animator.getBounds(), this.animator.getVideoRect());
        boolean invalidated;
        if (dirty != null && !dirty.isEmpty()) {
            region.host.invalidateRect(dirty.left, dirty.top, dirty.width(), dirty.height());
            invalidated = true;
        } else {
            invalidated = false;
        }

        return invalidated;
    }

    public static boolean isAccelerated() {
        return false;
    }

    @Override
    public final Visitor createVideo(int x, int y, int width, int height) {
        return new Region(x, y, width, height);
    }

    @Override
    public final Visitor createNinePatch(Visitor node, int leftInset, int topInset, int right, int bottom, int outerRight, int outerBottom, int flags) {
        return new NinePatch(node, leftInset, topInset, right, bottom, outerRight, outerBottom, flags);
    }

    @Override
    public final Visitor createGlyph(Visitor node, int x, int y, int width, int height, int maxWidth, int maxHeight, int offsetX, int offsetY) {
        return new GridPatch(node, x, y, width, height, maxWidth, maxHeight, offsetX, offsetY);
    }

    @Override
    public final Visitor bindVars(RangeControl control, int[] commands, Slot[] slots, int count) {
        return new ElementGroup(control, commands, slots, count);
    }

    /**
     * Each variable starts on a ConstantTrack holding value until setTracks attaches another link.
     */
    @Override
    public final Slot createVar(int value) {
        return new FrameHolder(value);
    }

    @Override
    public final Link createTrack(int flags, int[][] segments) {
        return new InterpolatedTrack(flags, segments);
    }

    @Override
    public final RangeControl createFill(int color, int x, int y, int width, int height) {
        return new SizedViewport(color, x, y, width, height);
    }

    @Override
    public final RangeControl createTranslation(Visitor node, int x, int y) {
        return new Translation(node, x, y);
    }

    @Override
    public final RangeControl createClip(Visitor node, int x, int y, int width, int height) {
        return new ClippedGroup(node, x, y, width, height);
    }

    @Override
    public final RangeControl createText(Scanner font, String text, int x, int y, int start, int length) {
        return new SelectableText(font, text, x, y, start, length);
    }

    @Override
    public final RangeControl combine(Vector nodes) {
        return new ChildGroup(nodes);
    }

    final void tick() {
        SizedRegion screen = null;
        // Without an active screen, some screen from the set must exist to supply a UI thread;
        // otherwise the tick is an error.
        if (this.activeScreen == null) {
            screen = (SizedRegion)this.screenSet.getAny();
            if (screen == null) {
                throw new IllegalStateException("animation tick cannot occur on null screen");
            }
        }

        // Test-and-set under the animation thread's monitor, so only one frame is posted until run
        // clears ticking.
        synchronized(this.animationThread) {
            if (this.ticking) {
                return;
            }

            this.ticking = true;
        }

        // The active screen's host is preferred for posting; otherwise the set screen found above
        // is used.
        if (this.activeScreen != null) {
            this.activeScreen.host.runOnUiThread(this);
        } else {
            screen.host.runOnUiThread(this);
        }

    }

    /**
     * An AnimatedScreen replaces the active one. Other screens are added to the set once, and
     * duplicates are ignored. screenChanged stops cancelIfIdle from cancelling before the next
     * run.
     */
    public final void setScreen(SizedRegion screen) {
        if (screen == null) {
            throw new IllegalStateException("screen cannot be null");
        } else {
            synchronized(this.animationThread) {
                this.screenChanged = true;
                if (screen instanceof AnimatedScreen) {
                    this.activeScreen = (AnimatedScreen)screen;
                } else if (!this.screenSet.contains(screen)) {
                    this.screenSet.add(screen);
                }

                this.animationThread.schedule();
            }
        }
    }

    @Override
    public final void decodeInto(byte[] data, int offset, int length, Consumer callback) {
        this.decoder.enqueue(data, offset, length, callback);
    }

    @Override
    public final void setTracks(Slot[] slots, Link[] links) {
        synchronized(this.animationThread) {
            // New links attach at the current animation time, so each continues from its slot's
            // value at that moment.
            FrameHolder.currentTime = this.animationThread.getTime();
            int index = 0;

            // links needs at least as many entries as slots, paired by index.
            for(int count = slots.length; index < count; ++index) {
                Slot slot = slots[index];
                // Each slot is locked while its link changes, the same lock getValues takes when
                // reading it.
                synchronized(slot) {
                    slot.setLink(links[index]);
                }
            }

            // framesUpdated makes the next run restart step from its frame and keeps cancelIfIdle
            // from stopping the thread first.
            this.framesUpdated = true;
            // Scheduling is skipped while there is no screen at all, because tick would throw.
            if (this.activeScreen != null || this.screenSet.getAny() != null) {
                this.animationThread.schedule();
            }

        }
    }

    @Override
    public final void handle(Object[] args) {
        // After this, run cancels the animation thread instead of drawing.
        this.running = false;
        this.animationThread.stop();
    }

    /**
     * Every slot is sampled at the same animation time. advanceTo advances a track to that time
     * before getValue reads it.
     */
    @Override
    public final int[] getValues(Slot[] slots) {
        int count = slots.length;
        int[] values = new int[count];
        // Holding the animation thread's monitor keeps setTracks from replacing links while they
        // are sampled.
        synchronized(this.animationThread) {
            FrameHolder.currentTime = this.animationThread.getTime();

            for(int index = 0; index < count; ++index) {
                Slot slot = slots[index];
                synchronized(slot) {
                    Link link = slot.getLink();
                    // Advancing before reading is what updates an interpolated value; a
                    // ConstantTrack ignores it.
                    link.advanceTo(FrameHolder.currentTime);
                    values[index] = link.getValue();
                }
            }

            return values;
        }
    }

    @Override
    public final Visitor createTiles(Visitor node, int tileWidth, int tileHeight, int offsetX, int offsetY) {
        return new TiledPattern(node, tileWidth, tileHeight, offsetX, offsetY);
    }

    @Override
    public final Link createConstantTrack(int value) {
        return new ConstantTrack(value);
    }

    @Override
    public final RangeControl createImage(Object object) {
        return new ObjectImage(object);
    }

    public final void cancelIfIdle() {
        synchronized(this.animationThread) {
            // Cancels only when the last run left nothing dirty and no screen or track change has
            // come in since it started; BaseRenderer.flush calls this.
            if (!this.redrawPending && !this.screenChanged && !this.framesUpdated) {
                this.animationThread.cancel();
            }

        }
    }

    @Override
    public void run() {
        // The active screen is read once, so a setScreen during this frame takes effect on the
        // next one.
        AnimatedScreen screen = this.activeScreen;
        if (!this.running) {
            this.animationThread.cancel();
        } else {
            synchronized(this.animationThread) {
                this.ticking = true;
                ++this.tickCount;
            }

            int step;
            int frame;
            try {
                synchronized(this.animationThread) {
                    // The animation thread's last frame time becomes the time that tracks are
                    // sampled at during this pass.
                    frame = this.animationThread.getLastFrame();
                    FrameHolder.currentTime = frame;
                    // step is the frame of the latest track change; e.g. tracks set before the run
                    // at frame 500 give step 500 then and on later runs until tracks change again.
                    if (this.framesUpdated) {
                        this.lastStep = frame;
                        step = frame;
                    } else {
                        step = this.lastStep;
                    }

                    // Both change flags are consumed here, so cancelIfIdle can stop the thread
                    // once a frame draws nothing dirty.
                    this.framesUpdated = false;
                    this.screenChanged = false;
                }

                // Video rectangles are compared by reference. computeDirtyRegion stores the one it
                // was given, so the listener fires when a different object was stored. Without an
                // active screen only the screens in the set are animated.
                this.redrawPending = false;
                if (screen != null) {
                    Bounds previousVideoRect = screen.getVideoRect();
                    this.animateScreen(frame, step, screen, previousVideoRect);
                    // redrawPending starts from the active screen's result, and the set screens
                    // below OR theirs into it.
                    this.redrawPending = this.animator.isDirty();
                    Bounds currentVideoRect = screen.getVideoRect();
                    if (previousVideoRect != currentVideoRect && screen.changeListener != null) {
                        screen.changeListener.onVideoRectChanged(currentVideoRect);
                    }
                }

                Enumeration screens = this.screenSet.elements();

                while(screens.hasMoreElements()) {
                    SizedRegion region = (SizedRegion)screens.nextElement();
                    // Set screens have no stored video rectangle, so null is passed.
                    this.animateScreen(frame, step, region, null);
                    this.redrawPending |= this.animator.isDirty();
                }
            } catch (Throwable e) {
                // Any failure is logged rather than thrown, so the finally block still clears
                // ticking and later ticks can post again.
                this.logger.add("animation thread: " + e);
            } finally {
                synchronized(this.animationThread) {
                    this.ticking = false;
                }

            }

        }
    }
}
