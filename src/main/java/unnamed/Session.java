package unnamed;

/**
 * Base of the engine object: holds the scheduler that runs its scripts.
 */
public abstract class Session {
    public final Invoker invoker;

    protected Session(Invoker invoker) {
        this.invoker = invoker;
    }
}
