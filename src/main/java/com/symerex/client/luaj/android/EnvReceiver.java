/*
 * Broadcast receiver that reads or replaces a cached env.lua text. An action ending in
 * ".env.write" stores the "com.symerex.command.lua" extra as env.lua, or passes null to the store
 * when that extra is missing or empty. An action ending in ".env.read" fetches env.lua and sets
 * its text as result data with code RESULT_OK. Write outcomes arrive through the CommandSink
 * callbacks, which print or do nothing.
 */
package com.symerex.client.luaj.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.ByteSlice;
import unnamed.CommandSink;
import unnamed.FileCache;

public class EnvReceiver extends BroadcastReceiver implements CommandSink
{
  @Override
  public void onReceive(Context context,Intent intent)
  {
    String action = intent.getAction();
    if (action != null)
    {
      if  (action.endsWith(".env.write"))
      {
        Bundle extras = intent.getExtras();
        if    (extras != null)
        {
          String newVal = extras.getString("com.symerex.command.lua");
          FileCache cache = new FileCache(context);
          // Bytes use the platform default charset, and the read path decodes them with the same
          // default.
          if (newVal != null && newVal.length() > 0)
            cache.store("env.lua",new ByteSlice(newVal.getBytes()),this);
          else cache.store("env.lua",null,null);
        }
      }
      else if (action.endsWith(".env.read"))
      {
        FileCache cache = new FileCache(context);
        try
        {
          ByteSlice bytes = cache.fetch("env.lua",null);
          // setResult only reaches the sender of an ordered broadcast. When env.lua is absent, the
          // result is left unchanged.
          if (bytes != null)
            setResult(Activity.RESULT_OK,new String(bytes.data,bytes.offset,bytes.length),null);
        }
        catch (Throwable t) {t.printStackTrace(); }
      }
    }
  }

  // ---------------------------------------------------------------------
  // *** CommandSink
  // ---------------------------------------------------------------------

  @Override
  public final void onSuccess() { System.out.println("EnvReceiver: settings updated"); }
  @Override
  public final void onData(String key,ByteSlice data) {}
  @Override
  public final void onKeys(String[] keys) {}
  @Override
  public final void onError(String error) {
    System.out.println("ConfigReceiver: could not write to cache: " + error); }
}
