package com.symerex.vome;

/**
 * Interface which combines the Mediakit, Symerex, and Visualon interfaces.
 */
public interface MKPlayerInterface
  extends MediakitInterface, SymerexInterface, VisualonInterface
{
}
