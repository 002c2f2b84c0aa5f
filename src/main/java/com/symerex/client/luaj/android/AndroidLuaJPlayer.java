/*
 * Activity that shows a splash view, then builds the player and runs its Lua scripts. onCreate
 * sets up the clock, input forwarder, device, location source and properties. After the splash
 * first draws, launchPlayer builds the views, renderer, call monitor, network transport and
 * engine. It also fills the Lua globals, including an arg table from an SMS launch or a deep link,
 * starts the scripts and swaps in the root layout. Pause and resume reach the scripts as app
 * events and register or unregister the broadcast receivers. While the keyguard is up, resume is
 * deferred to the next window focus change.
 */
package com.symerex.client.luaj.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.symerex.client.android.AndroidReceiver;
import com.symerex.client.android.RootLayout;
import com.symerex.client.sys.device.AndroidDevice;
import com.symerex.client.sys.net.ApacheHttpTransport;
import com.symerex.client.sys.net.NetTransport;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;

import unnamed.AnimatedScreen;
import unnamed.BitmapDecoder;
import unnamed.CallStateMonitor;
import unnamed.CenteredOverlay;
import unnamed.Clock;
import unnamed.DeviceUtils;
import unnamed.FileCache;
import unnamed.InputForwarder;
import unnamed.LocationResult;
import unnamed.LocationSource;
import unnamed.LogBuffer;
import unnamed.LuaScriptRunner;
import unnamed.Platform;
import unnamed.Visitor;

public class AndroidLuaJPlayer extends Activity
{
  private Clock                    clock;
  private InputForwarder           inputDispatcher;
  private AndroidDevice            device;
  private LocationSource           locationSource;
  private PlayerPlatform           settings;
  /**
   * Created with the activity, so it can be used before onCreate.
   */
  private LogBuffer                log       = new LogBuffer(true);
  /**
   * Set in onResume when the keyguard blocks input; the resume work then runs on the next window
   * focus change instead.
   */
  private boolean                  locked    = false;
  /**
   * Selects ApacheHttpTransport instead of NetTransport in launchPlayer.
   */
  private boolean                  secureNet = false;

  public AndroidLuaJPlayer() { this(false); }

  private AndroidLuaJPlayer(boolean v) { }

  private final String parseDeeplink(Intent intent)
  {
    String url         = null;
    String domain      = null;
    String scheme      = null;
    try
    {
      url    = intent.getDataString();
      domain = "http://" + settings.getProperty("deeplink_domain") + "/";
      scheme = settings.getProperty("deeplink_scheme") + ":";
      if  (url != null)
      {
        if  (url.startsWith(scheme)) url = url.substring(scheme.length());
        else
        {
          int start = url.indexOf(domain);
          if (start >= 0) url = url.substring(start+domain.length());
        }
      }
    }
    catch (Exception e) {
      log.logError("getDataUrl, url = " + url + ", domain = " + domain +
        ", scheme = " + scheme,e);
      return(null); }
    return(url);
  }

  protected final void launchPlayer(Bitmap splash,int width,int height)
  {
    BitmapDecoder paintEngine = new BitmapDecoder(log,clock);
    CenteredOverlay overlay = new CenteredOverlay(paintEngine,splash,
      width,height);
    // Input first goes to the splash overlay.
    inputDispatcher.setListener(overlay);
    Visitor layer = overlay.layer;

    clock.addShutdownHook(paintEngine,null,null);

    // - init views
    RootLayout root = new RootLayout(this,paintEngine,clock,inputDispatcher);

    AnimatedScreen display = new AnimatedScreen(1,
      paintEngine,
      inputDispatcher,layer,root);
    // setRenderer sizes the display to the root view, which has no size yet, so the explicit
    // setSize with the splash view's measured size follows.
    root.setRenderer(display);
    display.setSize(width,height,false);

    // - install dialer listener
    CallStateMonitor callMonitor =
      new CallStateMonitor(log,this,root);
    display.setChangeListener(root);
    clock.addShutdownHook(callMonitor,null,null);

    NetTransport net = (secureNet)?
      new ApacheHttpTransport(this,clock,new Handler()) :
      new NetTransport(this,clock,new Handler());

    // - create the playback engine
    LocationResult engine =
      new LocationResult(log,paintEngine,display,clock,inputDispatcher,
        net,callMonitor,device,new FileCache(this),
        new DeviceUtils(),locationSource);
    Platform.setInstance(new PlayerSetup(this,engine));
    // - install the asset opener
    BaseLib.FINDER = new AssetFileOpener(getAssets());

    LuaScriptRunner scripts = new LuaScriptRunner();
    // - override print to redirect to Android logging
    scripts.globals.load(settings);
    // print is set after the settings are loaded, so Lua output goes to the Android log through
    // LuaPrintFunction.
    scripts.globals.set("print",new LuaPrintFunction(this));
    // - add our bindings
    scripts.installLibrary(engine);
    // - load the built-in library
    scripts.globals.load(new JseIoLib());
    // - install extensions
    LuaC.install();
    String start = settings.getProperty("script");
    // A "script" property overrides the default main script name.
    if (start != null) LuaScriptRunner.mainScript = start;

    // - install the "arg" global property
    LuaTable args = LuaValue.tableOf();
    // As in a standard Lua arg table, index -1 holds the launcher name (here the activity class),
    // 0 the main script, and 1 the SMS text or deep-link path when present.
    args.set(-1,LuaValue.valueOf(getClass().getName()));
    args.set(0,LuaValue.valueOf(LuaScriptRunner.mainScript));
    // - look for SMS intents coming in at startup
    Intent intent = getIntent();
    String action = intent.getAction();
    if (action != null && action.equals("com.symerex.client.action.SMSLAUNCH"))
    {
      Bundle extra = intent.getExtras();
      String sms = extra.getString("message");
      args.set(1,LuaValue.valueOf(sms));
    }
    else {
      String url = parseDeeplink(intent);
      if (url != null)
      {
        args.set(1,LuaValue.valueOf(url));
      }
    }
    scripts.globals.set("arg",args);

    // Scripts start before the root layout replaces the splash view on screen.
    scripts.startScripts(engine);

    // - replace the splash view
    setContentView(root);
    root.requestFocus();
  }

  // ------------------------------------------------------------------------
  // *** Activity overrides
  // ------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle icicle)
  {
    // requestWindowFeature must come before any content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(icicle);
    getWindow().setFormat(PixelFormat.TRANSPARENT);
    // The splash view's first draw posts the task that calls launchPlayer, so the fields set below
    // are ready by the time it runs.
    setContentView(new SplashView(this,this));
    // - init clock/input once the splash view is set
    clock  = new Clock(log);
    inputDispatcher = new InputForwarder(clock);
    device = new AndroidDevice(AndroidLuaJPlayer.this,inputDispatcher);
    locationSource = new LocationSource(this,clock,log);
    settings    = new PlayerPlatform(this,clock);
  }

  @Override
  protected void onDestroy()
  {
    // Unregisters the receivers and resets the orientation, then System.exit ends the whole
    // process after the activity is destroyed.
    AndroidReceiver.unregisterReceivers(this);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    super.onDestroy();
    System.exit(0);
  }

  @Override
  public boolean onKeyDown(int keyCode,KeyEvent event)
  {
    // The camera key is always reported as unhandled. Other keys go to the forwarder, with 1 sent
    // from onKeyDown and 2 from onKeyUp.
    return((keyCode == KeyEvent.KEYCODE_CAMERA)?
      false : inputDispatcher.handleKey(1,keyCode,event,1));
  }

  @Override
  public boolean onKeyUp(int keyCode,KeyEvent event)
  { return(keyCode != KeyEvent.KEYCODE_CAMERA && inputDispatcher.handleKey(2,keyCode,event,1)); }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // An SMS launch intent reaches the scripts as app event 38, carrying the message and its time
    // converted by Clock.toElapsed. Any other intent with a deep link is sent as event 34 with the
    // stripped path. Errors are logged, not thrown.
    if (intent != null)
    {
      String action = intent.getAction();
      if (action != null && action.equals("com.symerex.client.action.SMSLAUNCH"))
      {
        Bundle extra = null;
        String sms    = null;
        Long   time   = 0L;
        try
        {
          extra = intent.getExtras();
          sms = extra.getString("message");
          time = extra.getLong("time");
          inputDispatcher.sendAppEvent(38,
            sms,Clock.toElapsed(time));
        }
        catch (Exception e)
        {
          log.logError("onNewIntent, extra = " + extra + ", msg = " + sms +
            ", time = " + time,e);
        }
      }
      else
      {
        String url = null;
        try
        {
          url = parseDeeplink(intent);
          if  (url != null)
            inputDispatcher.sendAppEvent(34,
            url,clock.elapsedMillis());

        }
        catch (Exception e) {
          log.logError("onNewIntent, url = " + url,e); }
      }
    }
  }

  @Override
  protected void onPause()
  {
    // Pause is sent as app event 32 before the receivers are dropped.
    if (inputDispatcher != null)
      inputDispatcher.sendAppEvent(32,null,
        clock.elapsedMillis());
    AndroidReceiver.unregisterReceivers(this);
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
    // While the keyguard is up, the clock wake, event 33 and receiver registration wait for
    // onWindowFocusChanged.
    locked = km.inKeyguardRestrictedInputMode();
    if (!locked)
    {
      clock.wake();
      if (inputDispatcher != null)
        inputDispatcher.sendAppEvent(33,null,
          clock.elapsedMillis());
      AndroidReceiver.registerReceivers(AndroidLuaJPlayer.this);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // Runs the deferred resume once, on the first focus change after a locked resume, whether
    // focus was gained or lost.
    if (locked)
    {
      clock.wake();
      if (inputDispatcher != null)
        inputDispatcher.sendAppEvent(33,null,
          clock.elapsedMillis());
      AndroidReceiver.registerReceivers(AndroidLuaJPlayer.this);
      locked = false;
    }
  }
}
