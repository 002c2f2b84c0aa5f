/*
 * Posted task that starts the player with the splash bitmap and the size the splash view measured
 * on its first draw.
 */
package com.symerex.client.luaj.android;

final class SplashDrawTask implements Runnable
{
  private SplashView owner;
  private int        width;
  private int        height;

  SplashDrawTask(SplashView owner,int width,int height)
  {
    this.owner  = owner;
    this.width  = width;
    this.height = height;
  }

  @Override
  public final void run() { owner.player.launchPlayer(owner.splash,width,height); }
}
