package unnamed;

import java.util.Vector;

/**
 * A scene that centers some other visual object.
 */
public final class CenteredOverlay implements EventSink {
  /** The content height. */
  private final int height;
  /** The content width. */
  private final int width;

  /** The content that exists in top.
   * @serial */
  private final RangeControl content;

  /**
   * scene we construct or the empty scene.
   * @serial
   */
  public final Visitor layer;

  /**
   * Makes a  centered scene from a visual object .
   * @param enc encoder to render.
   * @param target elements.
   * @param width width of the maximum allowed area for the scene.
   * @param height height of the maximum allowed area for the scene.
   */
  public CenteredOverlay(Encoder enc, Object target, int width, int height) {
    // The backdrop is created in both branches, so layer is never null.
    RangeControl backdrop = enc.createFill(0, 0, 0, 32767, 32767);
    // Without a target the overlay is the backdrop alone with zero size. onResize() then never moves
    // anything, because content is null.
    if (target == null) {
      this.height = 0;
      this.width = 0;
      this.content = null;
      this.layer = backdrop;
    } else {
      this.width  = enc.imageWidth(target);
      this.height = enc.imageHeight(target);
      this.content = enc.createImage(target);
      // Each offset is half the spare room, truncated toward zero; e.g. area 320 and content 100
      // give 110. Content larger than the area gets a negative offset.
      this.content.applyCommand(0, (width - this.width)/2);
      this.content.applyCommand(1, (height - this.height)/2);


      Vector vector = new Vector();
      vector.addElement(backdrop);
      vector.addElement(this.content);
      this.layer = enc.combine(vector);
    }
  }

  /**
   * No action
   */
  @Override
  public final void onTvOut(int time) { }

  /**
   * No action
   */
  @Override
  public final void onBattery(int level, int time) { }

  /**
   * No action
   */
  @Override
  public final void onPointer(int action, int x, int y, int screenId, int time) { }

  /**
   * No action
   */
  @Override
  public final void onKey(int type, int code, int rawKey, int modifiers, int screenId, int time, String altChars) { }

  /**
   * No action
   */
  @Override
  public final void onAppEvent(int type, String text, int time) { }

  /**
   * No action
   */
  @Override
  public final void onSdInserted(String path, int time) { }

  /**
   * No action
   */
  @Override
  public final void onNetwork(boolean connected, int time) { }

  /**
   * Centers the contents in the specified region.
   * @param command center x command.
   * @param areaWidth width of the area to center in.
   * @param areaHeight height of the area to center in.
   * @param screenId unused.
   * @param time unused.
   */
  @Override
  public final void onResize(int command, int areaWidth, int areaHeight, int screenId, int time) {
    // Only command 19 recenters, using the new area with the content size measured at
    // construction.
    if (command == 19 && this.content != null) {
      this.content.applyCommand(0, (areaWidth - this.width)/2);
      this.content.applyCommand(1, (areaHeight - this.height)/2);
    }

  }

  /**
   * No action.
   */
  @Override
  public final void onSdRemoved(String path, int time) { }
}
