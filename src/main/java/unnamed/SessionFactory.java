package unnamed;

/**
 * Opens media players for the Lua media library and keeps the one that is open.
 */
public interface SessionFactory {
    /** The player that is open now, or null. */
    Cursor2 current();

    /** Closes the open player and opens the url with the given listener and options. */
    Cursor2 open(String url, StateListener listener, EntryRecord options);
}
