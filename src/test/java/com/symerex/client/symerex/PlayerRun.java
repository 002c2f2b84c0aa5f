package com.symerex.client.symerex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DeviceUtils;

/**
 * The README's start command: does the host's part of launching the player and no more.
 * Robolectric launches SymeRexPlayer as Android would, with the manifest's permissions granted,
 * keeps the main looper running for -Dseconds (default 5), prints the log (the scripts' print and
 * util.log, and the player's log) and writes the screen to -Dpng (default target/screen.png).
 * The scripts come from the app's assets, or from the folder given as -Dscripts.dir, which the
 * build packs as the assets in their place. Robolectric's media player plays every source as a
 * clip of -Dmedia.ms, and a video view gets its surface as a window would give it. As a device
 * does, the active network has a type name, and StatFs has this machine's figures for the paths
 * that aio.availfs reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerRun {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    // Robolectric's media player decodes nothing: every source plays as a clip of -Dmedia.ms (default 10000).
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(Integer.getInteger("media.ms", 10000), 100));
    Context app = RuntimeEnvironment.getApplication();
    NetworkInfo active = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    ReflectionHelpers.setField(active, "mTypeName", active.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    giveStatFs(DeviceUtils.getStorageRoot(app));
    giveStatFs(DeviceUtils.getExternalSdPath());
    Player player = Player.launch(null);
    Set<SurfaceView> surfaced = new HashSet<>();
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
    while (System.currentTimeMillis() < end) {
      player.idle(30);
      giveSurfaces(player.controller.get().getWindow().getDecorView(), surfaced);
    }
    Bitmap bitmap = player.screen();
    String png = System.getProperty("png", "target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen written to " + png);
  }

  /** The device's part: StatFs knows the path, with the figures of the file system that holds it (or would). */
  private static void giveStatFs(String path) {
    File file = new File(path).getAbsoluteFile();
    while (!file.exists()) file = file.getParentFile();
    long block = ShadowStatFs.BLOCK_SIZE;
    ShadowStatFs.registerStats(path, (int) (file.getTotalSpace() / block), (int) (file.getFreeSpace() / block),
        (int) (file.getUsableSpace() / block));
  }

  /** The window's part on a device: a video view that is added gets its surface. */
  private static void giveSurfaces(View view, Set<SurfaceView> surfaced) {
    if (view instanceof SurfaceView && surfaced.add((SurfaceView) view)) {
      FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
      for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
      holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) giveSurfaces(((ViewGroup) view).getChildAt(i), surfaced);
    }
  }
}
