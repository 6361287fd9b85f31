package pellevia;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless host inside the test JVM, with the
 * stubs/ socket shim, and the stubs/ game server in a process of its own on port 23.
 */
class Emulator
{
  /**
   * Replaced by each start, so every test works on a new MIDlet.
   */
  static PelleViaMidlet midlet;
  private static Process server;
  static final Vector serverLog = new Vector();

  /** Starts a new MIDlet and waits for its login form; the game is looked for on this machine. */
  static PelleViaMidlet start()
  {
    System.setProperty("pellevia.host", "localhost");
    // Client.self() still holds the previous test's MIDlet, so the wait is for a different one.
    PelleViaMidlet before = Client.self().getMidlet();
    // "--impl SocketShim" installs the socket handler from the stubs folder.
    Headless.main(new String[] {"--usesystemclassloader", "--impl", "SocketShim", "pellevia.PelleViaMidlet"});
    waitUntil(() -> Client.self().getMidlet() != before && Client.self().getMidlet() != null);
    midlet = Client.self().getMidlet();
    showing(midlet.getLoginForm());
    return midlet;
  }

  static void waitUntil(BooleanSupplier condition)
  {
    // Gives up after 5 seconds, checking every 20 ms, with the assertion "timed out".
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static void showing(Displayable screen)
  {
    waitUntil(() -> midlet.getDisplay().getCurrent() == screen);
  }

  /** Waits for the channel list, which the game's reply makes on the telnet thread, and returns it. */
  static List showingChannels()
  {
    waitUntil(() -> midlet.getDisplay().getCurrent() instanceof List);
    return midlet.getChannelsList();
  }

  /**
   * Runs the action on the emulator's event thread, where its keys act, and waits for it: a
   * repaint asked for from another thread can meet the emulator's paint and fail in its merge.
   */
  static void onEventThread(Runnable action)
  {
    final boolean[] done = new boolean[1];
    midlet.getDisplay().callSerially(() -> {
      // Done is set even if the action throws, so the wait ends; the exception stays on the event
      // thread.
      try { action.run(); } finally { done[0] = true; }
    });
    waitUntil(() -> done[0]);
  }

  /** Invokes a command the way the emulator's soft keys do. */
  static void command(Command command, Displayable screen)
  {
    onEventThread(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, screen));
  }

  static boolean destroyed()
  {
    // A destroyed MIDlet has no context left in the bridge.
    return MIDletBridge.getMIDletContext(midlet) == null;
  }

  static void login(String name, String password)
  {
    onEventThread(() -> {
      midlet.getEdName().setString(name);
      midlet.getEdPassword().setString(password);
    });
    command(midlet.getOkCommand(), midlet.getLoginForm());
  }

  /** Starts the game server stand-in with the given name:password accounts. */
  static void startServer(String... accounts) throws IOException
  {
    Vector args = new Vector();
    args.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    args.add("-cp");
    // Runs from the compiled test classes, so they must be built first.
    args.add("target/test-classes");
    args.add("GameServer");
    for (int i = 0; i < accounts.length; i++) args.add(accounts[i]);
    // Cleared before the new process starts, so serverSaw cannot match a previous server's lines.
    serverLog.clear();
    // Error output is merged, so it also lands in serverLog.
    server = new ProcessBuilder(args).redirectErrorStream(true).start();
    final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    new Thread(() -> {
      try
      {
        for (String line; (line = out.readLine()) != null; ) serverLog.add(line);
      }
      catch (IOException ignore) {}
    }).start();
    // No port argument is passed, so the server uses its default of 23.
    waitUntil(() -> serverLog.contains("listening on port 23"));
  }

  static void stopServer() throws InterruptedException
  {
    // A second call, or a call with no server started, does nothing.
    if (server == null) return;
    server.destroy();
    server.waitFor();
    server = null;
  }

  /** Waits for the game server to print a line that starts with the prefix, and returns it. */
  static String serverSaw(String prefix)
  {
    final String[] found = new String[1];
    waitUntil(() -> {
      // The reader thread keeps appending, so the search works on a snapshot.
      Object[] lines = serverLog.toArray();
      for (int i = 0; i < lines.length; i++)
      {
        // The last matching line wins.
        if (((String)lines[i]).startsWith(prefix)) found[0] = (String)lines[i];
      }
      return found[0] != null;
    });
    return found[0];
  }
}
