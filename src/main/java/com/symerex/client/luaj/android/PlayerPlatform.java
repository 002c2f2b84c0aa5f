/*
 * Property and system-service provider backed by the activity. Lookups try
 * DeviceUtils.getResourceString, getSystemProperty and getEnvProperty in that order, then
 * System.getProperty, and return the first non-null value. exit runs this object on a new thread,
 * which shuts down the scheduler and finishes the activity.
 */
package com.symerex.client.luaj.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.DeviceUtils;
import unnamed.Invoker;
import unnamed.SystemProperties;

public final class PlayerPlatform extends SystemProperties implements Runnable
{
  private Activity       activity;
  private Invoker        scheduler;

  public PlayerPlatform(AndroidLuaJPlayer context,Invoker scheduler)
  {
    activity = context;
    this.scheduler = scheduler;
  }

  // - look up android properties before the system ones
  @Override
  public final String  getProperty(String key)
  {
    System.getenv(key);
    String ret = DeviceUtils.getResourceString(activity,key);
    if (ret == null) ret = DeviceUtils.getSystemProperty(key);
    if (ret == null) ret = DeviceUtils.getEnvProperty(key);
    return(ret == null? System.getProperty(key) : ret);
  }

  @Override
  public final String  getTimeZoneName(TimeZone zone,Calendar date) { return(zone.getDisplayName(inDaylightTime(zone,date.getTimeInMillis(),date),TimeZone.SHORT)); }
  @Override
  public final void    exit()                   { (new Thread(this)).start(); }
  @Override
  public final boolean inDaylightTime(TimeZone zone,long time,Calendar date)
                                               { return(zone.inDaylightTime(new Date(time))); }
  @Override
  public final void    goHome()                 {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME); activity.startActivity(intent);  }
  @Override
  public final boolean openUrl(String url)  {
    // If no app can view the URL, startActivity throws ActivityNotFoundException to the caller.
    // Otherwise this returns false after starting the viewer.
    Intent intent = new Intent(Intent.ACTION_VIEW,
                       Uri.parse(url));
    // Keeps the launched viewer out of the recent-tasks list.
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    activity.startActivity(intent); return(false); }
  @Override
  public final long    currentTimeMillis()      { return(System.currentTimeMillis()); }

  @Override
  public final void    run()                    { scheduler.shutdown(); activity.finish(); }
}
