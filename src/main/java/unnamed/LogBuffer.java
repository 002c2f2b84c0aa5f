package unnamed;

import android.util.Log;

/**
 * The player's log: keeps the most recent lines for util.syslog and, when asked, echoes them to
 * logcat.
 */
public final class LogBuffer {
    private static final int MAX_LINES = 100;
    private static final String TAG = "syslog";

    private final boolean echo;
    private final String[] ring = new String[MAX_LINES];
    private int next;
    private int count;

    public LogBuffer(boolean echo) {
        this.echo = echo;
    }

    public synchronized void add(String line) {
        this.keep(line);
        if (this.echo) {
            Log.i(TAG, line);
        }
    }

    public synchronized void logError(String where, Throwable t) {
        this.keep(where + ": " + t);
        if (this.echo) {
            Log.e(TAG, where, t);
        }
    }

    private void keep(String line) {
        // The oldest line is overwritten once the buffer is full.
        this.ring[this.next] = line;
        this.next = (this.next + 1) % MAX_LINES;
        if (this.count < MAX_LINES) {
            ++this.count;
        }
    }

    /**
     * The kept lines, oldest first.
     */
    public synchronized String[] lines() {
        String[] lines = new String[this.count];
        int first = (this.next - this.count + MAX_LINES) % MAX_LINES;
        for (int i = 0; i < this.count; ++i) {
            lines[i] = this.ring[(first + i) % MAX_LINES];
        }

        return lines;
    }
}
