/*
 * Declares the factory that builds paint nodes: drawables as Visitor, nodes as RangeControl,
 * variables as Slot, tracks as Link, fonts as Scanner, and offscreen buffers and images. In the
 * Decoder path, an image handed back through decodeInto's Consumer goes to createImage, and
 * PlatformLib then turns the resulting RangeControl into a drawable.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The paint-node factory behind the Lua paint library: drawables, paint variables, tracks, fonts,
 * offscreen buffers and images.
 */
public interface Encoder {
    Visitor createVideo(int x, int y, int width, int height);

    Visitor createNinePatch(Visitor node, int leftInset, int topInset, int right, int bottom, int outerRight, int outerBottom, int flags);

    Visitor createGlyph(Visitor node, int x, int y, int width, int height, int maxWidth, int maxHeight, int offsetX, int offsetY);

    Visitor bindVars(RangeControl control, int[] commands, Slot[] slots, int count);

    Slot createVar(int value);

    Link createTrack(int flags, int[][] segments);

    RangeControl createFill(int color, int x, int y, int width, int height);

    RangeControl createTranslation(Visitor node, int x, int y);

    RangeControl createClip(Visitor node, int x, int y, int width, int height);

    RangeControl createText(Scanner font, String text, int x, int y, int start, int length);

    RangeControl combine(Vector nodes);

    /**
     * Returns nothing: the decoded image is handed to callback later. Decoder, one such callback,
     * posts it on to the script thread and treats a null image as a failed decode.
     */
    void decodeInto(byte[] data, int offset, int length, Consumer callback);

    void setTracks(Slot[] slots, Link[] links);

    int[] getValues(Slot[] slots);

    Visitor createTiles(Visitor node, int tileWidth, int tileHeight, int offsetX, int offsetY);

    Link createConstantTrack(int value);

    /**
     * Decoder calls this on the script thread with the image object its Consumer received, before
     * setting the node's x and y paint variables.
     */
    RangeControl createImage(Object object);

    LinkedNode createBuffer(int width, int height);

    Scanner createFont(String name, int color, int size, int flags);

    Object readImage(InputStream stream) throws IOException;

    /**
     * Width of an image.
     */
    int imageWidth(Object image);

    /**
     * Height of an image.
     */
    int imageHeight(Object image);
}
