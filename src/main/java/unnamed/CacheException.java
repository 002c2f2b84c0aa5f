package unnamed;

/**
 * An aio network failure that carries its Lua aio error code (-4 APN_ERROR, -6 INTERFACE_ERROR,
 * -7 NO_NETWORK, ...).
 */
public class CacheException extends RuntimeException {
    private final int code;

    public CacheException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
