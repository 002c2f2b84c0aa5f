package com.symerex.client.symerex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaThread;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import unnamed.LocationResult;
import unnamed.Platform;

/** Test helper: the player launched as Android would, with Lua run on its scheduler thread and its output read back. */
final class Player {
  final ActivityController<SymeRexPlayer> controller;

  private Player(ActivityController<SymeRexPlayer> controller) {
    this.controller = controller;
    Platform.setInstance(null);
  }

  LocationResult engine() {
    LocationResult[] engine = new LocationResult[1];
    Platform.getInstance().dispatch((result, session) -> engine[0] = (LocationResult) session);
    return engine[0];
  }

  /** Launches the player and waits until the app's main.lua has run. */
  static Player start() throws Exception {
    return start(null);
  }

  /** The same, launched by the given intent (null for the launcher's). */
  static Player start(Intent intent) throws Exception {
    Player player = launch(intent);
    player.awaitPrint("main.lua started");
    return player;
  }

  /** Launches SymeRexPlayer with the manifest's permissions granted, and draws its window until the engine is up. */
  static Player launch(Intent intent) throws Exception {
    // A device runs one player per process. The one launched before in this JVM is stopped first: the receivers that
    // AndroidReceiver keeps statically still reach it, and its scripts running beside the new one's would break
    // LuaJ's call stack, which all threads share. What its scripts printed while stopping is not the new one's.
    Platform last = Platform.getInstance();
    if (last != null) {
      last.dispatch((result, session) -> ((LocationResult) session).scheduler.shutdown());
      ShadowLog.clear();
    }
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    ActivityController<SymeRexPlayer> controller = Robolectric.buildActivity(SymeRexPlayer.class, intent).setup();
    Player player = new Player(controller);
    player.await(() -> Platform.getInstance() != null, "the engine");
    return player;
  }

  /** Runs a chunk of Lua on the scheduler thread, as the player runs its scripts. */
  void lua(String code) {
    engine().invoker.invoke(args -> {
      try {
        LoadState.load(new ByteArrayInputStream(code.getBytes("UTF-8")), "=test", LuaThread.getGlobals()).call();
      } catch (Exception e) {
        System.out.println("LUAERROR " + e.getMessage());
        throw new RuntimeException(e);
      }
    }, null);
  }

  /** What the scripts printed since the newest player was launched, one entry per print. */
  static List<String> prints() {
    List<String> out = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) if ("LuaPrint".equals(item.tag)) out.add(item.msg);
    return out;
  }

  /** Runs the main looper until a print contains the text, and returns that print. */
  String awaitPrint(String text) {
    String[] found = new String[1];
    await(() -> {
      for (String line : prints()) if (line.contains(text)) { found[0] = line; return true; }
      return false;
    }, "print containing '" + text + "'; printed: " + prints());
    return found[0];
  }

  void await(BooleanSupplier done, String what) {
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      idle(20);
    }
  }

  /** Lets time pass as on a device: the window is drawn, the main looper and the player's threads run. */
  void idle(int ms) {
    screen();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  Bitmap screen() {
    View view = controller.get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }
}
