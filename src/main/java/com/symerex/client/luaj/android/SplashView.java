/*
 * First view the player shows. It loads splash.png from the assets and paints it centred on black.
 * On its first draw it posts the task that launches the player with the measured size, so each
 * instance calls launchPlayer once.
 */
package com.symerex.client.luaj.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public final class SplashView extends View
{
  final AndroidLuaJPlayer player;
  Bitmap             splash;
  private boolean            drawn;

  public SplashView(AndroidLuaJPlayer player,Context context)
  {
    super(context);
    this.player = player;
    // A missing or unreadable asset leaves splash null, and onDraw then paints only black.
    try
    {
      InputStream is = player.getAssets().open("splash.png");
      if (is != null)
      {
        splash = BitmapFactory.decodeStream(is);
        is.close();
      }
    }
    catch (IOException e) { }
  }

  @Override
  protected final void onDraw(Canvas canvas)
  {
    int width  = getMeasuredWidth();
    int height = getMeasuredHeight();
    canvas.drawColor(Color.BLACK);
    if (splash != null)
      canvas.drawBitmap(splash,(width-splash.getWidth())/2,(height-splash.getHeight())/2,null);
    if (!drawn)
    {
      drawn = true;
      post(new SplashDrawTask(this,width,height));
    }
  }
}
