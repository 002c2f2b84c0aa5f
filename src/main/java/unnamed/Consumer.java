package unnamed;

/**
 * Receives a decoded image on the decoder thread; image is null when decoding failed.
 */
public interface Consumer {
    void accept(Object image, int width, int height);
}
