/*
 * Launches the player through Player and checks that main.lua paints the screen and that launch
 * details reach Lua's arg table. Player.start returns once main.lua has printed that it started,
 * so the Lua each test runs comes after it.
 */
package com.symerex.client.symerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
  @Test
  public void appStartsAndMainLuaDrawsTheScreen() throws Exception {
    Player player = Player.start();
    player.lua("print('arg', arg[-1], arg[0], arg[1])");
    // arg[-1] holds the activity class and arg[0] the script, and a launcher start leaves arg[1]
    // nil.
    assertEquals("arg\tcom.symerex.client.symerex.SymeRexPlayer\tmain.lua\tnil", player.awaitPrint("arg\t"));
    player.idle(300);
    Bitmap screen = player.screen();
    // main.lua's background fills the screen; its text is drawn over it in white.
    assertEquals(0xFF203060, screen.getPixel(screen.getWidth() - 2, screen.getHeight() - 2));
    boolean white = false;
    // Scans the top 80 rows for any pure-white pixel.
    for (int y = 0; y < 80; y++) for (int x = 0; x < screen.getWidth(); x++) white |= screen.getPixel(x, y) == 0xFFFFFFFF;
    assertTrue("text drawn", white);
  }

  @Test
  public void launchTextReachesArg() throws Exception {
    // The path after the host of a VIEW link reaches arg[1].
    Player player = Player.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://player.example.com/level/2")));
    player.lua("print('link', arg[1])");
    assertEquals("link\tlevel/2", player.awaitPrint("link\t"));
    Intent sms = new Intent("com.symerex.client.action.SMSLAUNCH").putExtra("message", "hello");
    // Player.launch stops the earlier player first, and the SMS intent's message extra becomes
    // arg[1].
    player = Player.start(sms);
    player.lua("print('sms', arg[1])");
    assertEquals("sms\thello", player.awaitPrint("sms\t"));
  }
}
