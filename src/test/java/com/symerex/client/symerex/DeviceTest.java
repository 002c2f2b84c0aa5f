/*
 * Drives the player's SMS, device and location bindings end to end: each test sets Robolectric's
 * shadowed Android services to known values, starts a Player, runs Lua through player.lua and
 * checks the tab-separated lines the script prints, waiting for them with awaitPrint. The sms
 * helper sends one message and returns what SmsManager recorded, so a test can fire that message's
 * sent intent with a chosen result. Printed lines are read through the static Player.prints(). The
 * key map and keyboard flag are process-wide, so the test that changes them sets them back before
 * it ends.
 */
package com.symerex.client.symerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import com.symerex.client.sys.net.SmsConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import unnamed.RecordWriter;

/** SMS, the device library and location, run from Lua in the player on Robolectric's services set to known values
 *  (one SMS case drives the connection itself, to close it inside its error report). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Identity and network values set on this shadow before Player.start are what the device library
   * later reports.
   */
  private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

  /** Sends an SMS from Lua whose callback prints tag, event, code, text and closes it; returns what SmsManager got. */
  private ShadowSmsManager.TextSmsParams sms(Player player, String tag, String to) {
    ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    // Clearing first makes the await below wait for this message's params rather than those of an
    // earlier send.
    sms.clearLastSentTextMessageParams();
    // The callback closes on every event except CLOSED, so each message is closed once, and the
    // event-0 line that follows is its CLOSED report.
    player.lua("aio.sms('" + to + "', 'hello', function(s, ev, code, msg) print('" + tag + "', ev, code, msg)"
        + " if ev ~= aio.CLOSED then aio.close(s) end end)");
    player.await(() -> sms.getLastSentTextMessageParams() != null, "the SMS");
    return sms.getLastSentTextMessageParams();
  }

  @Test
  public void smsReportsEachResultToItsOwnMessageThenCloses() throws Exception {
    Player player = Player.start();
    ShadowSmsManager.TextSmsParams first = sms(player, "smsA", "5550123");
    assertEquals("5550123 hello", first.getDestinationAddress() + " " + first.getText());
    ShadowSmsManager.TextSmsParams second = sms(player, "smsB", "5550124");
    // A radio-off result on the second message gives ERROR (-1) with code -1 and the text off.
    second.getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
    assertEquals("smsB\t-1\t-1\toff", player.awaitPrint("smsB\t-1"));
    assertEquals("smsB\t0\tnil\tnil", player.awaitPrint("smsB\t0"));
    // The first message's callback has printed nothing yet, so B's result reached only B's handle.
    assertTrue(Player.prints().toString(), Player.prints().stream().noneMatch(line -> line.startsWith("smsA")));
    // RESULT_OK for the first message gives event 4, then its CLOSED line.
    first.getSentIntent().send(app, Activity.RESULT_OK, null);
    assertEquals("smsA\t4\tnil\tnil", player.awaitPrint("smsA\t4"));
    assertEquals("smsA\t0\tnil\tnil", player.awaitPrint("smsA\t0"));
    sms(player, "smsC", "5550125");
    // With no result sent, advancing the main looper 31 seconds makes the send give up with code
    // -2 and the text no response.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertEquals("smsC\t-1\t-2\tno response", player.awaitPrint("smsC\t-1"));
    assertEquals("smsC\t0\tnil\tnil", player.awaitPrint("smsC\t0"));
    // Closed at SMS_SENT, each gets one CLOSED, wherever its close falls beside the receiver's finish.
    for (int i = 0; i < 10; i++) {
      // The OK result is sent as soon as SmsManager has the params, so the close at SMS_SENT races
      // the receiver's finish.
      sms(player, "smsD" + i, "5550126").getSentIntent().send(app, Activity.RESULT_OK, null);
      player.awaitPrint("smsD" + i + "\t0");
    }
    // This gives any duplicate CLOSED line time to appear before counting.
    player.idle(300);
    // 13 is smsA, smsB and smsC plus ten smsD messages, each with exactly one event-0 line.
    assertEquals(13, Player.prints().stream().filter(line -> line.matches("sms\\w+\t0\t.*")).count());
  }

  /** A send refused after the receiver is up (here: no destination) and closed at its ERROR still gets its CLOSED. */
  @Test
  public void smsClosedAtItsRefusalIsFinished() {
    // The array lets the proxy's lambda reach a connection that is created only after the lambda.
    SmsConnection[] sms = new SmsConnection[1];
    StringBuilder events = new StringBuilder();
    // Records each callback's method name and closes the connection from inside onResult.
    RecordWriter listener = (RecordWriter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RecordWriter.class},
        (p, m, a) -> { events.append(m.getName()).append(' '); if (m.getName().equals("onResult")) sms[0].close(); return null; });
    sms[0] = new SmsConnection(app, "", "hello", listener, new Handler(Looper.getMainLooper()));
    // Runs the work the connection posted to the main looper, including the refusal report.
    shadowOf(Looper.getMainLooper()).idle();
    // One onResult then exactly one onClosed, even though the close came from inside the error
    // report.
    assertEquals("onResult onClosed ", events.toString());
  }

  @Test
  public void deviceReportsWhatTheServicesHold() throws Exception {
    phone.setLine1Number("5550100");
    phone.setSubscriberId("310150123456789");
    phone.setImei("490154203237518");
    phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    // Level 21 of scale 50 is reported as 42 percent, and charging status as true.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
        .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    Player player = Player.start();
    player.lua("local c = device.credentials print('cred', c.mdn, c.imsi, c.imei, c.nai)");
    // Nothing set the NAI, so it prints nil.
    assertEquals("cred\t5550100\t310150123456789\t490154203237518\tnil", player.awaitPrint("cred"));
    // A new IMEI after the first read: credentials still gives the earlier value, while
    // promptuser('imei', 1) reads the current one.
    phone.setImei("000000000000000");
    player.lua("print('kept', device.credentials.imei, device.promptuser('imei', 1))"
        + " print('state', device.battery()) print('mode', device.getmode(device.MODE_AIRPLANE), device.getmode(device.MODE_SILENT))"
        + " print('mem', device.availmem() <= device.totalmem(), device.hasclass('java.lang.String'), device.hasclass('no.Such'))"
        + " local g, caps = device.gps(), device.caps() print('gps', g.satellite, g.cell, g.network, caps.lte, caps.ehrpd, caps.pgdl, device.tvout())"
        + " print('paths', device.paths.sd, device.paths.internal == rawget(device.paths, 'internal'), device.paths.other)"
        + " print('stubs', device.pushregister('a', 'b', 'c', true, print), device.haptic(), device.sprintpcs.addmenu(), device.setmenus({}))");
    assertEquals("kept\t490154203237518\t000000000000000\ttrue", player.awaitPrint("kept"));
    assertEquals("state\t42\ttrue", player.awaitPrint("state"));
    assertEquals("mode\ttrue\ttrue", player.awaitPrint("mode"));
    // availmem is no more than totalmem, and hasclass finds java.lang.String but not no.Such.
    assertEquals("mem\ttrue\ttrue\tfalse", player.awaitPrint("mem"));
    // Robolectric's gps provider, the one enabled, needs satellites and the network.
    assertEquals("gps\ttrue\tfalse\ttrue\ttrue\tfalse\ttrue\tnil", player.awaitPrint("gps"));
    // internal equals its rawget value, so it is stored in the table itself; an unknown key such
    // as other is nil.
    assertEquals("paths\t/sdcard\ttrue\tnil", player.awaitPrint("paths"));
    // pushregister, haptic and sprintpcs.addmenu give nil; setmenus gives false and the text not
    // implemented.
    assertEquals("stubs\tnil\tnil\tnil\tfalse\tnot implemented", player.awaitPrint("stubs"));
    player.lua("print('signal', device.signallevel())");
    // Android reports the strength to the listener that signallevel registered.
    PhoneStateListener listener = null;
    // Polls for up to 5 seconds, running the main looper, until the listener registered is the one
    // named PhoneSignalListener.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(2)) {
      shadowOf(Looper.getMainLooper()).idle();
      listener = phone.getListener();
      if (listener != null && listener.getClass().getSimpleName().equals("PhoneSignalListener")) break;
    }
    // An ASU of 17 passed to that listener comes back from signallevel as 17.
    listener.onSignalStrengthChanged(17);
    assertEquals("signal\t17", player.awaitPrint("signal"));
  }

  @Test
  public void deviceActsThroughTheServices() throws Exception {
    Player player = Player.start();
    Activity activity = player.controller.get();
    // keymap[29] renames raw key 29 to mapped for key events; browser and showkeyboard both return
    // true.
    player.lua("device.keymap[29] = 'mapped' local b, k = device.browser('http://example.com/x', {proxy = true}), device.showkeyboard(true)"
        + " device.vibrate(150) device.upgrade(false, print, 'http://example.com/u.apk') print('acts', b, k)");
    assertEquals("acts\ttrue\ttrue", player.awaitPrint("acts"));
    // Lets the started activities reach Robolectric's record before they are read.
    player.idle(50);
    // Both are started from the script thread, so their order in Robolectric's record varies.
    assertEquals(new HashSet<>(Arrays.asList("http://example.com/x", "http://example.com/u.apk")), new HashSet<>(Arrays.asList(
        shadowOf(activity).getNextStartedActivity().getDataString(), shadowOf(activity).getNextStartedActivity().getDataString())));
    assertEquals(150, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    // Raw key code 29 now arrives in Lua as key=mapped.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 29));
    assertTrue(player.awaitPrint("event\t").contains("key=mapped rawkey=29"));
    // The key map and the keyboard flag are the process's (static): the players of later tests must not inherit them.
    player.lua("device.keymap[29] = nil device.showkeyboard(false) print('restored')");
    player.awaitPrint("restored");
  }

  @Test
  public void networkTablesCarryTheRadiosKeysAndLevels() throws Exception {
    phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    phone.setNetworkOperatorName("Op");
    // Operator 310260 is split into mcc 310 and mnc 260.
    phone.setNetworkOperator("310260");
    phone.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
    phone.setIsNetworkRoaming(true);
    GsmCellLocation gsm = new GsmCellLocation();
    // LAC 12 and cell id 345 show up as lac=12 and cellid=345.
    gsm.setLacAndCid(12, 345);
    phone.setCellLocation(gsm);
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
    // The mobile network's extra info is reported as its APN list.
    shadowOf(mobile).setExtraInfo("internet.op");
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    // Wi-Fi is the active network, so the NETWORK_ACTIVE table holds only it.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    wm.setWifiEnabled(true);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("home");
    shadowOf(wm).setConnectionInfo(info);
    Player player = Player.start();
    // Lists NETWORK_ACTIVE (0), then NETWORK_ALL (1); each network's fields are sorted, so the
    // order pairs visits them in does not matter, and the apn list is joined with commas.
    String networks = "for _, which in ipairs({device.NETWORK_ACTIVE, device.NETWORK_ALL}) do for k, v in pairs(device.network(which)) do"
        + " local f = {} for kk, vv in pairs(v) do f[#f + 1] = kk .. '=' .. tostring(kk == 'apn' and table.concat(vv, ',') or vv) end"
        + " table.sort(f) print('net', which, k, table.concat(f, ' ')) end end print('end')";
    player.lua(networks);
    player.awaitPrint("end");
    // subList(1) skips the line recorded before this script; the GSM network is inactive, and
    // HSPAP appears as level HSPA.
    assertEquals("[net\t0\twifi\tactive=true name=home, net\t1\twifi\tactive=true name=home, net\t1\tgsm\tactive=false"
        + " apn=internet.op cellid=345 lac=12 level=HSPA mcc=310 mnc=260 name=Op roaming=true, end]",
        Player.prints().subList(1, Player.prints().size()).toString());
    phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
    // EVDO_A appears as level DORA.
    phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
    CdmaCellLocation cdma = new CdmaCellLocation();
    // Base station 7, latitude and longitude 0, system 8 and network 9 give bsid=7, sid=8 and
    // nid=9.
    cdma.setCellLocationData(7, 0, 0, 8, 9);
    phone.setCellLocation(cdma);
    // With the mobile network active, the active table now holds the CDMA entry.
    shadowOf(cm).setActiveNetworkInfo(mobile);
    // New print tags keep these lines apart from the earlier ones.
    player.lua(networks.replace("'net'", "'cdma'").replace("'end'", "'done'"));
    assertEquals("cdma\t0\tcdma\tactive=true apn=internet.op bsid=7 level=DORA mcc=310 mnc=260 name=Op nid=9 roaming=true sid=8",
        player.awaitPrint("cdma\t0"));
  }

  @Test
  public void promptuserNamesPermissionsAndBadArgumentsRaise() throws Exception {
    Player player = Player.start();
    player.lua("print('perm', device.promptuser('permissions', 1, 'internet', 'phone', 'location_data', 'wifi'))"
        + " print('bad', pcall(device.promptuser, 'permissions', 1, 'bogus')) print('bad', pcall(device.getmode, 9))"
        + " print('bad', pcall(device.vibrate)) print('unknown', device.promptuser('x', 1))");
    // The manifest asks for INTERNET, location and CHANGE_WIFI_STATE, not CALL_PHONE.
    assertEquals("perm\tundefined\tfalse\ttrue\tfalse\ttrue\ttrue", player.awaitPrint("perm"));
    // Waiting for the last line makes sure every bad line has been recorded before the list is
    // read.
    player.awaitPrint("unknown\t");
    // Each bad call raises, so pcall gives false and the message; an unknown prompt gives nil and
    // false.
    assertEquals("[bad\tfalse\tbad argument Invalid permission specified bogus to promptuser, bad\tfalse\tbad argument #1: unknown mode,"
        + " bad\tfalse\tbad argument: number expected, got nil,"
        + " unknown\tnil\tfalse]", Player.prints().subList(2, Player.prints().size()).toString());
  }

  @Test
  public void gpsGivesFixesAndMessagesUntilCancelled() throws Exception {
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // Only the network provider is enabled, and the fix below comes from it.
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Player player = Player.start();
    // Asks for reports after 500 ms, then every 500 ms, with no limit; the callback cancels at the
    // second report.
    player.lua("n = 0 t = schedule.gps(function(fix, msg) n = n + 1 if fix then print('fix', fix.lat, fix.long, fix.accuracy, fix.t)"
        + " else print('gps', msg) end if n == 2 then schedule.cancel(t) end end, 500, 500)");
    // The fix can only be simulated once the request has registered its listener.
    player.await(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty(), "the location listener");
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(51.5);
    fix.setLongitude(-0.25);
    fix.setAccuracy(20);
    fix.setTime(1234567);
    shadowOf(lm).simulateLocation(fix);
    assertEquals("fix\t51.5\t-0.25\t20\t1234567", player.awaitPrint("fix"));
    // A report with no new fix since the last one is a message.
    assertEquals("gps\tError - Location unavailable", player.awaitPrint("gps\t"));
    player.await(() -> shadowOf(lm).getLocationUpdateListeners().isEmpty(), "the listener removed");
    // Waits past another interval to show that no report follows the cancel.
    player.idle(700);
    assertEquals(2, Player.prints().stream().filter(line -> line.startsWith("fix") || line.startsWith("gps")).count());
    // A one-shot request with no delay reports the last known fix once.
    shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    // With count 1 and no delay or interval, the request reports once.
    player.lua("schedule.gps(function(fix, msg) print('once', fix and fix.lat, fix and fix.long, fix and fix.accuracy, fix and fix.t, msg) end, 0, 0, 1)");
    assertEquals("once\t51.5\t-0.25\t20\t1234567\tnil", player.awaitPrint("once"));
    // Waits past any repeat before checking that only one report arrived.
    player.idle(300);
    assertEquals(1, Player.prints().stream().filter(line -> line.startsWith("once")).count());
  }
}
