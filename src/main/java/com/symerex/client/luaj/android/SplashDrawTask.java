package com.symerex.client.luaj.android;

final class SplashDrawTask implements Runnable
{
  private SplashView owner;
  private int        width;
  private int        height;

  SplashDrawTask(SplashView v,int w,int h)
  {
    owner  = v;
    width  = w;
    height = h;
  }

  @Override
  public final void run() { owner.player.launchPlayer(owner.splash,width,height); }
}
