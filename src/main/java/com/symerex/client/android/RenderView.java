/*
 * Non-focusable child view that paints one level of its parent root layout's scene. Each draw
 * wraps the canvas in a renderer for that level and the root's layout mode, then runs the root's
 * cached drawer over it.
 */
package com.symerex.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import unnamed.Canvas2;
import unnamed.CanvasRenderer;
import unnamed.Visitor;

public final class RenderView extends View
{
  private int level;

  public RenderView(Context context,int level)
  {
    super(context);
    setFocusable(false);
    setFocusableInTouchMode(false);
    this.level = level;
  }

  public final void setLevel(int level) { this.level = level; }

  @Override
  protected final void onDraw(Canvas canvas)
  {
    // Assumes the parent is a RootLayout whose dispatchDraw has just set drawer; children are
    // drawn inside that pass.
    RootLayout root    = (RootLayout)getParent();
    Visitor   drawer  = root.drawer;
    Canvas2 renderer =
      new CanvasRenderer(root,canvas,level,root.getLayoutMode());
    try       { drawer.visit(renderer); }
    finally   { renderer.flush(); }
  }
}
