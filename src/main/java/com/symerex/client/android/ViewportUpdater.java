package com.symerex.client.android;

import unnamed.Bounds;

final class ViewportUpdater implements Runnable
{
  private RootLayout owner;
  private Bounds     viewport;

  ViewportUpdater(RootLayout p,Bounds v)
  {
    owner    = p;
    viewport = v;
  }

  @Override
  public final void run()
  {
    owner.viewport = viewport;
    if (owner.contentView != null) owner.applyViewport(viewport);
  }
}
