/*
 * Root view group that hosts the app's drawing and an optional embedded content view. Child 0 is
 * always a RenderView. When content is set, child 1 is that content and child 2 is a second
 * RenderView drawn above it. dispatchDraw asks the renderer for a drawer clipped to the canvas,
 * and each RenderView then paints its level with that drawer. applyViewport decides which levels
 * they draw and where the content sits. Input, size changes, screen configuration and viewport
 * updates are forwarded to the renderer or run as UI-thread tasks.
 */
package com.symerex.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.symerex.client.sys.device.AndroidDevice;

import unnamed.AnimatedScreen;
import unnamed.BitmapDecoder;
import unnamed.Bounds;
import unnamed.ClipListener;
import unnamed.Clock;
import unnamed.IndexedScreen;
import unnamed.InputForwarder;
import unnamed.PhoneConfig;
import unnamed.Visitor;

public final class RootLayout
extends ViewGroup
implements PhoneConfig, IndexedScreen, ClipListener
{
  public final Clock             clock;
  public final BitmapDecoder     paintEngine;
  /**
   * Must be set through setRenderer before the first draw, size change or input event, because
   * those paths use it without a null check.
   */
  protected AnimatedScreen       renderer;
  /**
   * Visitor from the latest applyClip, read by the RenderView children while super.dispatchDraw
   * runs.
   */
  protected Visitor              drawer;
  private InputForwarder         inputHandler;
  /**
   * 1 when there is no content or the content is collapsed, 2 when the content fills the viewport;
   * passed to each CanvasRenderer.
   */
  private int                    layoutMode;
  protected View                 contentView;
  /**
   * Last bounds posted through onVideoRectChanged; null shrinks the content to 1x1 at the origin.
   */
  protected Bounds               viewport;

  public RootLayout(Context context,BitmapDecoder paintEngine,Clock clock,InputForwarder inputHandler)
  {
    super(context);
    this.clock        = clock;
    this.paintEngine  = paintEngine;
    this.inputHandler = inputHandler;
    setFocusableInTouchMode(true);
    setFocusable(true);
    setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    // Starts in the same state that applyViewport sets when there is no content: layout mode 1,
    // with only the base view drawing level 0.
    layoutMode   = 1;
    addView(new RenderView(context,0));
  }

  public final int getLayoutMode() { return(layoutMode); }

  @Override
  public final int configure(int flags,Visitor scene)
  {
    // Returns 0 once the task is queued. Returns -4 when the context is not an Activity, and then
    // nothing changes.
    int ret      = 0;
    final Context context = this.getContext();
    if (context instanceof Activity)
    {
      Activity a = (Activity)context;
      // - translate the requested orientation (no change if 0)
      boolean     changeOrientation = false;
      int         orientation       = 0;
      // Bits 0-1 select the orientation: 0 leaves it as it is, 1 is landscape, 2 portrait, 3
      // unspecified.
      switch (flags&3)
      {
        case 0:
        break;
        case 1:
          changeOrientation = true;
          orientation       = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
        case 2:
          changeOrientation = true;
          orientation       = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
        case 3:
          changeOrientation = true;
          orientation       = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        break;
        default:
          throw new IllegalArgumentException("bad orientation");
      }
      // Bits 2-3 go to the task as window flags. For example, flags 9 gives landscape (9&3=1) and
      // window flags 8 (9&0xc), which turns fullscreen on.
      a.runOnUiThread(
        new ScreenConfigTask(this,flags&0xc,a,changeOrientation,
          orientation,scene));
    }
    else ret = -4;
    return(ret);
  }

  @Override
  public final void invalidateRect(int x,int y,int w,int h)
  {
    // Converts width and height into right and bottom edges, so (10,20,30,40) invalidates x 10..40
    // and y 20..60. postInvalidate lets this be called off the UI thread.
    postInvalidate(x,y,x+w,y+h);
  }

  @Override
  public final void replaceContent(View view)
  {
    // - add a clipping layer
    if (getChildCount() > 1) removeViews(1,getChildCount()-1);
    // The removal above keeps child 0. After these adds, the order is base view, content at index
    // 1, overlay view at index 2, and applyViewport and removeContent depend on this order.
    contentView = view;
    addView(view);
    addView(new RenderView(getContext(),1));
    // - set visibility flags
    view.setFocusable(false);
    view.setFocusableInTouchMode(false);
    // Starts at 1x1; the applyViewport call below resizes it to the viewport if one is known.
    view.setLayoutParams(new LayoutParams(1,1));
    view.setVisibility(View.VISIBLE);
    applyViewport(viewport);
  }

  /**
   * Sizes the renderer to the current view size, which is 0x0 before the first layout, without the
   * flag that onSizeChanged passes.
   */
  public final void setRenderer(AnimatedScreen v)
  {
    (renderer = v).setSize(getWidth(),getHeight(),false);
  }

  /**
   * With content and a viewport, the content takes the viewport size, the base view draws level 0
   * beneath it and the overlay draws level 1 above it (mode 2). With content but no viewport, the
   * content collapses to 1x1, the base view gets level -1 and the overlay level 0 (mode 1).
   */
  final void applyViewport(Bounds v)
  {
    RenderView rv = (RenderView)getChildAt(0);
    if (contentView != null)
    {
      RenderView vv = (RenderView)getChildAt(2);
      // - triggers a layout
      if (v != null)
      {
        contentView.setLayoutParams(new LayoutParams(v.width(),v.height()));
        rv.setLevel(0);
        vv.setLevel(1);
        layoutMode = 2;
      }
      else
      {
        contentView.setLayoutParams(new LayoutParams(1,1));
        rv.setLevel(-1);
        vv.setLevel(0);
        layoutMode = 1;
      }
    }
    else
    {
      layoutMode = 1;
      rv.setLevel(0);
    }
    // Requests a layout pass so that onLayout moves the content to the new viewport, or to 1x1.
    requestLayout();
  }

  @Override
  public final void runOnUiThread(Runnable r)
  { ((Activity)getContext()).runOnUiThread(r); }

  @Override
  public final void attachToActivity()
  {
    Activity a = (Activity)getContext();
    a.runOnUiThread(new ContentAttachTask(this,a));
  }

  @Override
  public final void removeContent(View view)
  {
    // Acts only when the view is the current content. contentView is cleared before applyViewport,
    // so applyViewport takes the no-content branch and the base view goes back to level 0.
    if (getChildCount() > 1 && getChildAt(1) == view)
    {
      contentView = null;
      removeViews(1,getChildCount()-1);
      applyViewport(viewport);
    }
  }

  /**
   * Posts the update so the viewport field and the child layout change on the UI thread.
   */
  @Override
  public final void onVideoRectChanged(Bounds videoRect)
  { post(new ViewportUpdater(this,videoRect)); }

  // ------------------------------------------------------------------------
  // *** UI actions
  // ------------------------------------------------------------------------

  @Override
  public final void dispatchDraw(Canvas canvas)
  {
    // Any throwable from clipping or drawing is logged instead of escaping the draw pass, and a
    // failure while logging is dropped.
    try
    {
      // - clip graphics and cache visitor
      Rect r = canvas.getClipBounds();
      Bounds c = new Bounds(r.left,r.top,r.right,r.bottom);
      try
      {
        // drawer must be set before the children draw, because each RenderView reads it in onDraw.
        // reset runs even if a child throws.
        drawer = renderer.applyClip(c);
        try       { super.dispatchDraw(canvas); }
        finally   { renderer.reset(); }
      }
      finally
      {
      }
    }
    catch (Throwable t)
    {
      try { paintEngine.logger.logError("dispatchDraw",t); }
      catch (Throwable ignored) { }
    }
  }

  // ------------------------------------------------------------------------
  // *** ViewGroup overrides
  // ------------------------------------------------------------------------

  @Override
  protected final LayoutParams generateDefaultLayoutParams() {
    return(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT)); }

  // ------------------------------------------------------------------------
  // *** View overrides
  // ------------------------------------------------------------------------

  @Override
  public final boolean onCheckIsTextEditor() { return(AndroidDevice.textInputEnabled); }

  /**
   * onCheckIsTextEditor reports AndroidDevice.textInputEnabled, so input methods treat this layout
   * as an editor only while that flag is set. Each call here builds a new connection.
   */
  @Override
  public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    return(new TextInputConnection(this,this,false)); }

  @Override
  protected final void onLayout(boolean change,int l,int t,int r,int b)
  {
    int width = r-l; int height = b-t;
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++)
    {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE)
      {
        // The content is placed at the viewport bounds, or in a 1x1 box at the origin when there
        // is no viewport. Every other visible child fills the whole layout, and gone children are
        // skipped.
        if (child == contentView)
        {
          if (viewport != null)
            child.layout(viewport.left,viewport.top,viewport.right,viewport.bottom);
          else child.layout(0,0,1,1);
        }
        else child.layout(0,0,width,height);
      }
    }
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
  {
    measureChildren(widthMeasureSpec,heightMeasureSpec);
    Display disp =
      ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
      .getDefaultDisplay();
    // Asks for the display size, limited by resolveSize. For example, a 480x800 display under an
    // AT_MOST 480x762 spec gives 480x762.
    setMeasuredDimension(resolveSize(disp.getWidth(), widthMeasureSpec),
                         resolveSize(disp.getHeight(),heightMeasureSpec)); }

  @Override
  protected final void onSizeChanged(int w,int h,int oldw,int oldh)
  {
    // - tell renderer about the new size unless it goes against the requested orientation
    Activity a = (Activity)getContext();
    boolean       diff = true;
    // A first size (old dimensions 0) always reaches the renderer. After that, under portrait the
    // width must not grow and under landscape it must not shrink. For example, portrait 800x480 to
    // 480x800 passes, but 480x800 to 800x480 is ignored. Other orientations always pass.
    if (oldw > 0 && oldh > 0)
    {
      switch (a.getRequestedOrientation())
      {
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
          diff = (w <= oldw);
        break;
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
          diff = (w >= oldw);
        break;
      }
    }
    if (diff) renderer.setSize(w,h,true);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // Returns the handler's verdict on whether the touch was consumed.
    return(inputHandler.handlePointer(renderer,event)); }

  @Override
  public final boolean onTrackballEvent(MotionEvent event) {
    return(inputHandler.handleSwipe(renderer,event)); }
}
