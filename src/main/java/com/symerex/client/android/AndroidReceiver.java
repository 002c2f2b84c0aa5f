/*
 * Keeps one shared list of broadcast receivers and registers or unregisters all of them against an
 * activity in a single call. Each instance joins the list when it is constructed. A shared flag
 * turns a repeated register or unregister call into a no-op until the opposite call is made. A
 * failure on one receiver is logged, and the loop then moves on to the next.
 */
package com.symerex.client.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

public abstract class AndroidReceiver extends BroadcastReceiver
{
  private static boolean                 registered = false;
  /**
   * Receivers are added in the constructor and nothing here removes them, so every instance
   * created stays in this list.
   */
  private static final Vector            receivers  = new Vector();
  public AndroidReceiver()               { receivers.add(this);          }
  public abstract Intent register(Activity a);

  public static final void unregisterReceivers(Activity a)
  {
    if (registered)
    {
      registered = false;
      for (int i = 0; i < receivers.size(); i++)
      {
        try { a.unregisterReceiver((BroadcastReceiver)receivers.elementAt(i)); }
        catch (Exception e)
        {
          Log.e(AndroidReceiver.class.toString(),
            "Error trying to unregister a receiver",e);
        }
      }
    }
  }

  public static final void registerReceivers(Activity a)
  {
    if (!registered)
    {
      registered = true;
      for (int i = 0; i < receivers.size(); i++)
      {
        try { ((AndroidReceiver)receivers.elementAt(i)).register(a);}
        catch (Exception e)
        {
          Log.e(AndroidReceiver.class.toString(),
            "Error trying to register a receiver",e);
        }
      }
    }
  }
}
