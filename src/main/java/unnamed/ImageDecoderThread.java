/*
 * Background thread that decodes queued image bytes one at a time through the owning ScreenHost
 * and passes each result to its request's callback. enqueue and run share the queue under this
 * object's monitor. The constructor registers the thread with the owner's scheduler and starts it,
 * and it stops once handle is called.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class ImageDecoderThread extends Thread implements Handler2 {
    private ObjectQueue queue = new ObjectQueue();
    private boolean stopped = false;
    private final ScreenHost owner;

    public ImageDecoderThread(ScreenHost owner) {
        super("ImageDecoder");
        this.owner = owner;
        owner.scheduler.addShutdownHook(this, null, null);
        this.start();
    }

    public final synchronized void enqueue(byte[] data, int offset, int length, Consumer callback) {
        DecodeRequest request = new DecodeRequest(this, data, offset, length, callback);
        boolean wasEmpty = this.queue.isEmpty();
        this.queue.add(request);
        // Only the change from empty wakes the thread, since it waits only while the queue is
        // empty.
        if (wasEmpty) {
            this.notifyAll();
        }

    }

    @Override
    public final void handle(Object[] args) {
        // The flag is set before notifying, so a thread woken from wait sees it at the loop test
        // and exits.
        this.stopped = true;
        synchronized(this) {
            this.notifyAll();
        }
    }

    @Override
    public final void run() {
        while(!this.stopped) {
            DecodeRequest request;
            int width;
            int height;
            Object decoded;
            synchronized(this) {
                if (this.queue.isEmpty()) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                    // After waking, the loop re-checks stopped and the queue rather than assuming
                    // a request arrived.
                    continue;
                }

                request = (DecodeRequest)this.queue.poll();
                height = 0;
            }

            try {
                // Decoding runs outside the lock, so enqueue is not blocked while an image is
                // read.
                decoded = this.owner.readImage(new ByteArrayInputStream(request.data, request.offset, request.length));
                width = this.owner.imageWidth(decoded);
                height = this.owner.imageHeight(decoded);
            } catch (Exception e) {
                // A failed decode is still reported, as a null image with width and height 0.
                decoded = null;
                width = 0;
            }

            try {
                // Callback exceptions are swallowed so one failing consumer does not end the
                // thread.
                request.callback.accept(decoded, width, height);
            } catch (Exception ignored) {
            }
        }

    }
}
