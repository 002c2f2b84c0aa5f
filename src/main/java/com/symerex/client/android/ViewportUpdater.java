/*
 * UI-thread task that stores the new viewport on the root layout and reapplies it when content is
 * shown. Without content, the bounds are kept for the next replaceContent.
 */
package com.symerex.client.android;

import unnamed.Bounds;

final class ViewportUpdater implements Runnable
{
  private RootLayout owner;
  private Bounds     viewport;

  ViewportUpdater(RootLayout owner,Bounds viewport)
  {
    this.owner    = owner;
    this.viewport = viewport;
  }

  @Override
  public final void run()
  {
    owner.viewport = viewport;
    if (owner.contentView != null) owner.applyViewport(viewport);
  }
}
