/*
 * Operations a renderer asks of its host: repaint a rectangle, post work to the UI thread, and
 * attach to the activity.
 */
package unnamed;

public interface RenderHost {
    void invalidateRect(int x, int y, int width, int height);

    void runOnUiThread(Runnable task);

    void attachToActivity();
}
