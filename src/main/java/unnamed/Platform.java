/*
 * Process-wide holder for one Platform implementation, which dispatch forwards callbacks to
 * through handle. getInstance returns null until setInstance is called.
 */
package unnamed;

public abstract class Platform {
    private static Platform instance = null;

    public static Platform getInstance() {
        return instance;
    }

    public static void setInstance(Platform platform) {
        instance = platform;
    }

    public final void dispatch(ResultCallback callback) {
        this.handle(callback);
    }

    protected abstract void handle(ResultCallback callback);
}
