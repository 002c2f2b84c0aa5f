package com.symerex.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import unnamed.Canvas2;
import unnamed.CanvasRenderer;
import unnamed.Visitor;

public final class RenderView extends View
{
  private int mode;

  public RenderView(Context context,int v)
  {
    super(context);
    setFocusable(false);
    setFocusableInTouchMode(false);
    mode       = v;
  }

  public final void setMode(int v) { mode = v; }

  @Override
  protected final void onDraw(Canvas canvas)
  {
    RootLayout root    = (RootLayout)getParent();
    Visitor   drawer  = root.drawer;
    Canvas2 renderer =
      new CanvasRenderer(root,canvas,mode,root.getLayoutMode());
    try       { drawer.visit(renderer); }
    finally   { renderer.flush(); }
  }
}
