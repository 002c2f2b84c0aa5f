/*
 * Tests the aio networking calls from Lua against local servers created per test: servers starts
 * an HTTP server that echoes the method, URI, body and X-A header and a TCP server that greets and
 * echoes, and stop shuts both down. Each Lua handle reports through a callback, usually one made
 * by EV's ev, which records event codes and prints one summary line at CLOSED that the Java side
 * awaits and compares. Network conditions are set through the shadow ConnectivityManager, and
 * serve builds the one-off socket servers some tests need.
 */
package com.symerex.client.symerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;
import com.symerex.client.sys.net.ApacheHttpTransport;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaThread;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import unnamed.EntryRecord;
import unnamed.IdentityInfo;
import unnamed.LocationResult;

/** aio.tcp, aio.udp and aio.http from Lua in the player, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetTest {
  /** ev(tag) logs a handle's events (DATA joined, ERROR as -1:code, status, x-two header), closes it at EOD or ERROR
   *  and prints "tag, events, data" at CLOSED. */
  private static final String EV = "function ev(tag) local log, data = {}, ''\n"
      + " return function(s, e, a, b)\n"
      + "  if e == aio.DATA then data = data .. a elseif e == aio.ERROR then log[#log + 1] = e .. ':' .. a\n"
      + "  elseif e == aio.HTTP_STATUS then log[#log + 1] = e .. ':' .. a\n"
      + "  elseif e == aio.HTTP_HEADERS then log[#log + 1] = e .. ':' .. tostring(a['x-two']) .. ':' .. tostring(a['X-Two'])\n"
      + "  else log[#log + 1] = e end\n"
      + "  if e == aio.EOD or e == aio.ERROR then aio.close(s) end\n"
      + "  if e == aio.CLOSED then print(tag, table.concat(log, ' '), data) end end end\n";

  private HttpServer http;
  private ServerSocket tcp;
  /**
   * Base URL of the HTTP server with its ephemeral port and no trailing slash.
   */
  private String url;

  @Before
  public void servers() throws Exception {
    // HTTP: status 201, two X-Two headers, body "METHOD uri body X-A"; /slow answers after 2 s.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each exchange runs on its own daemon thread, so the 2-second /slow handler does not hold up
    // other requests.
    http.setExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); t.start(); });
    http.createContext("/", ex -> {
      String in = new String(ex.getRequestBody().readAllBytes());
      if (ex.getRequestURI().getPath().equals("/slow")) sleep(2000);
      byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + in + " "
          + ex.getRequestHeaders().getFirst("X-A")).getBytes();
      ex.getResponseHeaders().add("X-Two", "a");
      ex.getResponseHeaders().add("X-Two", "b");
      boolean head = ex.getRequestMethod().equals("HEAD");
      // A length of -1 sends no body, as a HEAD response needs; otherwise the exact body length is
      // declared.
      ex.sendResponseHeaders(201, head ? -1 : out.length);
      if (!head) ex.getResponseBody().write(out);
      ex.close();
    });
    http.start();
    url = "http://127.0.0.1:" + http.getAddress().getPort();
    // TCP: sends "hello\n", then echoes what it reads until the peer shuts down.
    tcp = serve(s -> {
      OutputStream out = s.getOutputStream();
      out.write("hello\n".getBytes());
      byte[] b = new byte[4096];
      // read returns -1 once the client shuts down its write side, ending the echo and closing the
      // connection.
      for (int n; (n = s.getInputStream().read(b)) > 0; ) out.write(b, 0, n);
    });
  }

  @After
  public void stop() throws Exception {
    http.stop(0);
    tcp.close();
  }

  @Test
  public void tcpOpensWritesShutsDownAndCloses() throws Exception {
    Player player = start();
    // 300 kB echoed back: the reader offers many chunks while an earlier DATA is still queued, and must wait for it.
    player.lua("local want, got, log = 'hello\\n' .. string.rep('abc', 100000), {}, {}\n"
        + "aio.tcp('127.0.0.1', " + tcp.getLocalPort() + ", function(s, e, d)\n"
        + " if e == aio.DATA then got[#got + 1] = d else log[#log + 1] = e end\n"
        + " if e == aio.OPENED then aio.write(s, want:sub(7)) elseif e == aio.WRITTEN then aio.shutdown(s, aio.SHUT_WR)\n"
        + " elseif e == aio.EOD then print('close', aio.close(s)) elseif e == aio.CLOSED then\n"
        + "  print('tcp', table.concat(log, ' '), #table.concat(got), table.concat(got) == want) end end)");
    // aio.close returns nothing, printed as nil.
    assertEquals("close\tnil", player.awaitPrint("close\t"));
    // The log holds the non-DATA codes in order, OPENED, WRITTEN, EOD and then CLOSED, as 6 7 8 0;
    // the echo is 'hello\n' plus the 300000 bytes written, 300006 in all, equal to want.
    assertEquals("tcp\t6 7 8 0\t300006\ttrue", player.awaitPrint("tcp\t"));
  }

  @Test
  public void udpDeliversEachDatagram() throws Exception {
    // Bound to the loopback on an ephemeral port; the 15 s timeout ends the echo thread if no
    // datagram arrives.
    DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    udp.setSoTimeout(15000);
    Thread echo = new Thread(() -> {
      try {
        DatagramPacket p = new DatagramPacket(new byte[100], 100);
        udp.receive(p);
        // Answers the first datagram twice, prefixed 'one:' and 'two:', so each reply must arrive
        // as its own DATA event, code 1.
        for (String r : new String[] {"one:", "two:"}) {
          byte[] b = (r + new String(p.getData(), 0, p.getLength())).getBytes();
          udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
        }
      } catch (Exception e) { }
    });
    echo.start();
    Player player = start();
    player.lua("local u = aio.udp('127.0.0.1', " + udp.getLocalPort() + ", function(s, e, d) print('udp', e, d) end)\n"
        + "aio.write(u, 'ping') udp = u");
    player.awaitPrint("udp\t1\tone:ping");
    player.awaitPrint("udp\t1\ttwo:ping");
    // WRITTEN comes from the writer thread, which may report it after the replies have come in.
    assertEquals("udp\t7\tnil", player.awaitPrint("udp\t7\t"));
    // OPENED, code 6, must have been printed as well.
    assertTrue(Player.prints().contains("udp\t6\tnil"));
    player.lua("print('closed', aio.close(udp))");
    // Closing reports CLOSED, code 0, through the same callback.
    player.awaitPrint("udp\t0\tnil");
    udp.close();
  }

  @Test
  public void httpMethodsStatusHeadersAndBody() throws Exception {
    Player player = start();
    // default sends no headers or body, body adds X-A and a body, put passes a lowercase method;
    // FETCH is not a method the call accepts.
    player.lua("aio.http('" + url + "/g', ev('default'))\n"
        + "aio.http('" + url + "/p', ev('body'), {['X-A'] = 'v'}, 'data')\n"
        + "aio.http('" + url + "/m', ev('put'), {['X-A'] = 'put'}, 'x', 'put')\n"
        + "print('bad', pcall(aio.http, '" + url + "', ev('x'), nil, nil, 'FETCH'))");
    // The status 201 as event 10, headers as event 11 whose lowercase key x-two holds both X-Two
    // values joined by a newline and a space while the original-case key is nil, then EOD and
    // CLOSED.
    String headers = "10:201 11:a\n b:nil 8 0\t";
    // Without a body the method is GET, and the server's text has two spaces and Java's 'null' for
    // the absent X-A header.
    assertEquals("default\t" + headers + "GET /g  null", player.awaitPrint("default\t"));
    // A body without a method is sent as POST.
    assertEquals("body\t" + headers + "POST /p data v", player.awaitPrint("body\t"));
    assertEquals("put\t" + headers + "PUT /m x put", player.awaitPrint("put\t"));
    assertEquals("bad\tfalse\tbad argument #5: expected HTTP method", player.awaitPrint("bad\t"));
  }

  @Test
  public void errorsRefusedTimeoutAndBadOptions() throws Exception {
    Player player = start();
    // Binding then closing a server socket leaves a port on which connections are refused.
    ServerSocket gone = new ServerSocket(0);
    int closed = gone.getLocalPort();
    gone.close();
    // The slow request gets a 300 ms timeout, well short of the server's 2-second delay; the bad
    // option and the unknown interface fail at call time through pcall.
    player.lua("aio.tcp('127.0.0.1', " + closed + ", ev('refused'))\n"
        + "aio.http('" + url + "/slow', ev('slow'), nil, nil, nil, 300)\n"
        + "print('option', pcall(aio.tcp, '127.0.0.1', 1, ev('x'), 100, {speed = 1}))\n"
        + "print('iface', pcall(aio.udp, '127.0.0.1', 1, ev('x'), {netinterface = 'lan'}))");
    // Refusal is ERROR -1 followed by CLOSED; only the start of the line is compared.
    assertTrue(player.awaitPrint("refused\t").startsWith("refused\t-1:-1 0\t"));
    // The timeout reports error code -2 with no data received.
    assertEquals("slow\t-1:-2 0\t", player.awaitPrint("slow\t"));
    assertEquals("option\tfalse\tunrecognized net option: speed", player.awaitPrint("option\t"));
    assertEquals("iface\tfalse\tunknown network interface: lan", player.awaitPrint("iface\t"));
  }

  @Test
  public void noNetwork() throws Exception {
    Player player = start();
    // With no active network each call fails with code -7 instead of connecting.
    shadowOf(connectivity(player)).setActiveNetworkInfo(null);
    player.lua("aio.tcp('127.0.0.1', " + tcp.getLocalPort() + ", ev('tcp'))\n"
        + "aio.udp('127.0.0.1', 1, ev('udp'))\n"
        + "aio.http('" + url + "', ev('http'))");
    for (String tag : new String[] {"tcp", "udp", "http"}) assertEquals(tag + "\t-1:-7 0\t", player.awaitPrint(tag + "\t"));
  }

  @Test
  public void netOptionsProxyInterfaceAndApn() throws Exception {
    Player player = start();
    int port = http.getAddress().getPort();
    // Pointing the proxy at the same HTTP server makes the request line show whether the request
    // went through it.
    String proxy = "proxy_host = '127.0.0.1', proxy_port = " + port;
    // Through the proxy the server sees the absolute URL; directly it sees the path.
    player.lua("aio.http('" + url + "/o', ev('mobile'), nil, nil, nil, 5000, {" + proxy + "})\n"
        + "aio.http('" + url + "/o', ev('mobile-off'), nil, nil, nil, 5000, {proxy = false, " + proxy + "})");
    // On the network the player starts with, the proxy is used unless proxy = false is given.
    assertTrue(player.awaitPrint("mobile\t").endsWith("GET " + url + "/o  null"));
    assertTrue(player.awaitPrint("mobile-off\t").endsWith("GET /o  null"));
    // A connected WIFI network; the type name is set by reflection so the player sees the name it
    // would on a device.
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as on a device
    shadowOf(connectivity(player)).setActiveNetworkInfo(wifi);
    player.lua("aio.http('" + url + "/o', ev('wifi'), nil, nil, nil, 5000, {" + proxy + "})\n"
        + "aio.http('" + url + "/o', ev('wifi-on'), nil, nil, nil, 5000, {proxy = true, " + proxy + "})\n"
        + "aio.tcp('127.0.0.1', " + tcp.getLocalPort() + ", ev('iface'), 200, {netinterface = 'gsm'})\n"
        + "aio.http('" + url + "/o', ev('apn'), nil, nil, nil, 5000, {apn = 'internet'})");
    // On WIFI the proxy is skipped unless proxy = true is given.
    assertTrue(player.awaitPrint("wifi\t").endsWith("GET /o  null"));
    assertTrue(player.awaitPrint("wifi-on\t").endsWith("GET " + url + "/o  null"));
    // Asking for the gsm interface on WIFI fails with code -6, and the apn option with -4.
    assertEquals("iface\t-1:-6 0\t", player.awaitPrint("iface\t"));
    assertEquals("apn\t-1:-4 0\t", player.awaitPrint("apn\t"));
  }

  @Test
  public void twoRequestsAtATime() throws Exception {
    Player player = start();
    // Three connections are opened at once; only two may be open, so c waits until one closes.
    player.lua("for _, tag in ipairs({'a', 'b', 'c'}) do aio.tcp('127.0.0.1', " + tcp.getLocalPort()
        + ", function(s, e) if e == aio.OPENED then print('open', tag) _G[tag] = s end end) end");
    player.awaitPrint("open\ta");
    player.awaitPrint("open\tb");
    // Half a second with no 'open c' shows the third request is held, not merely slow.
    player.idle(500);
    assertFalse(Player.prints().contains("open\tc"));
    player.lua("aio.close(a)");
    player.awaitPrint("open\tc");
  }

  @Test
  public void writeTimeout() throws Exception {
    // A server that accepts and never reads, so the socket buffers fill and a large write cannot
    // finish.
    ServerSocket silent = serve(s -> sleep(10000));
    Player player = start();
    // 64 MB with a 300 ms deadline; the failure is ERROR with code -2, the same code as the HTTP
    // timeout.
    player.lua("aio.tcp('127.0.0.1', " + silent.getLocalPort() + ", function(s, e, a)\n"
        + " if e == aio.OPENED then aio.write(s, string.rep('x', 64 * 1024 * 1024), 300) end\n"
        + " if e == aio.ERROR then print('write', e, a) end end)");
    assertEquals("write\t-1\t-2", player.awaitPrint("write\t"));
    silent.close();
  }

  /** A write's deadline goes with its block: a later write with no timeout is not failed by it. */
  @Test
  public void writeDeadlineEndsWithItsBlock() throws Exception {
    Player player = start();
    // The first write has a 200 ms deadline and completes, reporting WRITTEN, code 7.
    player.lua("local n = 0\naio.tcp('127.0.0.1', " + tcp.getLocalPort() + ", function(s, e, a)\n"
        + " if e == aio.OPENED then late = s aio.write(s, 'a', 200) end\n"
        + " if e == aio.WRITTEN or e == aio.ERROR then n = n + 1 print('late', n, e, a) end end)");
    assertEquals("late\t1\t7\tnil", player.awaitPrint("late\t1"));
    // Waiting past that deadline before a second write with none; the second write must still
    // report WRITTEN.
    player.idle(400);
    player.lua("aio.write(late, 'b')");
    assertEquals("late\t2\t7\tnil", player.awaitPrint("late\t2"));
  }

  @Test
  public void apacheTransportServesHttpAndTunnelsHttpsThroughAProxy() throws Exception {
    BlockingQueue<String> proxied = new LinkedBlockingQueue<>();
    // This proxy records the first request line it receives and answers 502.
    ServerSocket proxy = serve(s -> {
      proxied.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
      s.getOutputStream().write("HTTP/1.0 502 No\r\n\r\n".getBytes());
    });
    Player player = start();
    player.lua("apache = ev('apache')");
    // lua runs asynchronously, so the global must exist before Java reads it.
    player.await(() -> !LuaThread.getGlobals().get("apache").isnil(), "the Lua listener");
    LocationResult engine = player.engine();
    // The transport is driven directly from Java, with the engine's scheduler and the Lua listener
    // wrapped in IdentityInfo, so its events reach the same ev callback.
    ApacheHttpTransport apache = new ApacheHttpTransport(player.controller.get(), engine.scheduler, new Handler());
    apache.open(url + "/a", new IdentityInfo(LuaThread.getGlobals().get("apache"), engine.scheduler),
        new String[][] {{"X-A", "v"}}, null, "GET", 5000, new EntryRecord());
    // The same status, header and body summary as aio.http gives, with X-A passed as a name-value
    // pair.
    assertEquals("apache\t10:201 11:a\n b:nil 8 0\tGET /a  v", player.awaitPrint("apache\t"));
    // An HTTP proxy is spoken to in plain HTTP, and asked for a tunnel to the https server.
    apache.open("https://127.0.0.1:1/s", new IdentityInfo(LuaThread.getGlobals().get("apache"), engine.scheduler), null, null,
        "GET", 5000, new EntryRecord(null, null, null, "127.0.0.1", proxy.getLocalPort(), 0, 0, null, 0, 0, 0, false, null, 0));
    // The CONNECT request names the https target's host and port.
    assertEquals("CONNECT 127.0.0.1:1 HTTP/1.1", proxied.poll(15, TimeUnit.SECONDS));
    proxy.close();
  }

  private static Player start() throws Exception {
    Player player = Player.start();
    // Defines ev in the player first, so test chunks can call it.
    player.lua(EV);
    return player;
  }

  private static ConnectivityManager connectivity(Player player) {
    return (ConnectivityManager) player.controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  private interface Conversation { void talk(Socket s) throws Exception; }

  /** A TCP server on 127.0.0.1 that talks to each connection on its own thread and stops accepting after 30 s. */
  private static ServerSocket serve(Conversation c) throws Exception {
    // Ephemeral port on the loopback with a backlog of 10.
    ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    // accept gives up after 30 s without a connection, which ends the accept thread through the
    // caught exception; closing the server ends it too.
    server.setSoTimeout(30000);
    Thread accept = new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          // try-with-resources closes each socket when talk returns or throws, and any exception
          // ends that conversation silently.
          Thread t = new Thread(() -> { try (Socket x = s) { c.talk(x); } catch (Exception e) { } });
          t.setDaemon(true);
          t.start();
        }
      } catch (Exception e) { }
    });
    accept.setDaemon(true);
    accept.start();
    return server;
  }

  private static void sleep(int ms) {
    // An interrupt just ends the sleep early.
    try { Thread.sleep(ms); } catch (InterruptedException e) { }
  }
}
