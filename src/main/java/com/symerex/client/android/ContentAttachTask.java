/*
 * UI-thread task that makes the root layout the activity's content view and focuses it, skipping
 * both when the layout already has a parent.
 */
package com.symerex.client.android;

import android.app.Activity;

final class ContentAttachTask implements Runnable
{
  private RootLayout owner;
  private Activity   activity;

  ContentAttachTask(RootLayout owner,Activity activity)
  {
    this.owner    = owner;
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    if (owner.getParent() == null)
    {
      activity.setContentView(owner);
      owner.requestFocus();
    }
  }
}
