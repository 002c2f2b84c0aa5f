package com.symerex.vome;

/**
 * The Mediakit core of the player: what a listener may ask of the player it is called with.
 */
public interface MediakitInterface
{
  public int getVideoWidth();
  public int getVideoHeight();
}
