package com.symerex.client.symerex;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: does the host's part of launching the player and no more.
 * Robolectric launches SymeRexPlayer as Android would, with the manifest's permissions granted,
 * keeps the main looper running for -Dseconds (default 5), prints the log (the scripts' print and
 * util.log, and the player's log) and writes the screen to -Dpng (default target/screen.png).
 * The scripts come from the app's assets, or from the folder given as -Dscripts.dir, which the
 * build packs as the assets in their place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerRun {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    Player player = Player.launch(null);
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
    while (System.currentTimeMillis() < end) player.idle(30);
    Bitmap bitmap = player.screen();
    String png = System.getProperty("png", "target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen written to " + png);
  }
}
