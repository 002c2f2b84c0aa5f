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
  public final String  getProperty(String p)
  {
    System.getenv(p);
    String ret = DeviceUtils.getResourceString(activity,p);
    if (ret == null) ret = DeviceUtils.getSystemProperty(p);
    if (ret == null) ret = DeviceUtils.getEnvProperty(p);
    return(ret == null? System.getProperty(p) : ret);
  }

  @Override
  public final String  getTimeZoneName(TimeZone z,Calendar d) { return(z.getDisplayName(inDaylightTime(z,d.getTimeInMillis(),d),TimeZone.SHORT)); }
  @Override
  public final void    exit()                   { (new Thread(this)).start(); }
  @Override
  public final boolean inDaylightTime(TimeZone z,long t,Calendar d)
                                               { return(z.inDaylightTime(new Date(t))); }
  @Override
  public final void    goHome()                 {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME); activity.startActivity(intent);  }
  @Override
  public final boolean openUrl(String url)  {
    Intent intent = new Intent(Intent.ACTION_VIEW,
                       Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    activity.startActivity(intent); return(false); }
  @Override
  public final long    currentTimeMillis()      { return(System.currentTimeMillis()); }

  @Override
  public final void    run()                    { scheduler.shutdown(); activity.finish(); }
}
