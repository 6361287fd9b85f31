/*
 * Follows a connection from login to its end: a good login that lists the channels, a login the
 * server refuses, a connect with no server, a logout, a server that closes, and an exit. These
 * tests start a fresh MIDlet and, where needed, a game server process, and end by disconnecting
 * unless the MIDlet is gone, then stopping any server. Two tests instead play the game's side on a
 * ServerSocket and drive Telnet directly, checking its option replies, how channel text is
 * cleaned, and that two threads can disconnect at the same time.
 */
package pellevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pellevia.Emulator.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectTest
{
  @Before
  public void startMidlet()
  {
    Emulator.start();
  }

  @After
  public void stop() throws Exception
  {
    // The exit test has already destroyed the MIDlet, and that exit closes the connection itself;
    // stopServer does nothing when no server was started.
    if (!destroyed()) onEventThread(() -> Client.self().disconnect());
    stopServer();
  }

  @Test
  public void logInListsTheChannels() throws Exception
  {
    startServer("bob:secret");
    login("bob", "secret");
    List channels = showingChannels();
    assertEquals(3, channels.size());
    assertEquals("Newbie", channels.getString(0));
    assertEquals("Clan", channels.getString(1));
    assertEquals("Market", channels.getString(2));
    // serverSaw only needs each message to have been sent at some point and does not check their
    // order.
    serverSaw("GMCP Core.Hello ");
    serverSaw("GMCP Core.Supports.Set ");
    // The login goes as IRE.ChatLogin with a JSON body holding the name and password exactly as
    // typed.
    assertEquals("GMCP IRE.ChatLogin {\"name\": \"bob\", \"password\": \"secret\"}", serverSaw("GMCP IRE.ChatLogin"));
    // The password field is emptied once the login is sent.
    assertEquals("", midlet.getEdPassword().getString());
  }

  @Test
  public void refusedLoginShowsTheServersReason() throws Exception
  {
    startServer("bob:secret");
    login("bob", "wrong");
    Alert alert = midlet.getAlertDisconnect();
    showing(alert);
    // The text is the reason the server gives in its Core.Goodbye message for a wrong password.
    assertEquals("Your character name or password is wrong.", alert.getString());
  }

  @Test
  public void failedConnectionShowsTheConnectAlert()
  {
    // No server is started here, so the connection to localhost fails.
    login("bob", "secret");
    Alert alert = midlet.getAlertConnect();
    showing(alert);
    // The full alert text is the assertion message, so a failure shows what the alert said.
    assertTrue(alert.getString(), alert.getString().startsWith("Connection attempt failed."));
  }

  @Test
  public void logoutAndClosedConnectionEndAtTheLoginForm() throws Exception
  {
    startServer("bob:secret");
    login("bob", "secret");
    showingChannels();
    // The server logs "connection closed" when its read of the socket ends, which proves logout
    // closed the socket.
    command(midlet.getStopCommand(), midlet.getChannelsList());
    showing(midlet.getLoginForm());
    serverSaw("connection closed");

    login("bob", "secret");
    showingChannels();
    // Killing the server while bob is logged in reaches the client as a closed connection.
    stopServer();
    Alert alert = midlet.getAlertDisconnect();
    showing(alert);
    assertEquals("Connection has been closed.", alert.getString());
  }

  @Test
  public void exitFromTheChannelsClosesTheConnection() throws Exception
  {
    startServer("bob:secret");
    login("bob", "secret");
    showingChannels();
    // Exit on the channel list destroys the MIDlet and, as the server's log shows, closes the
    // socket too.
    command(midlet.getExitCommand1(), midlet.getChannelsList());
    waitUntil(() -> destroyed());
    serverSaw("connection closed");
  }

  @Test
  public void telnetRules() throws Exception
  {
    // Port 0 takes any free port; the test plays the server and checks the bytes on the wire.
    ServerSocket listener = new ServerSocket(0);
    Telnet telnet = new Telnet();
    telnet.connect("localhost", listener.getLocalPort());
    Socket game = listener.accept();
    InputStream in = game.getInputStream();
    OutputStream out = game.getOutputStream();
    // On connect the client at once asks for GMCP: IAC DO 201.
    assertArrayEquals(bytes(255, 253, 201), read(in, 3));

    // The server asks for terminal type (DO 24) and offers echo (WILL 1) and GMCP (WILL 201).
    out.write(bytes(255, 253, 24, 255, 251, 1, 255, 251, 201));
    out.write(gmcp("Comm.Channel.Start \"rules\""));
    // ANSI colour sequences inside channel text must be dropped.
    out.write("plain \u001b[1;32mgreen\u001b[0m".getBytes());
    // A terminal-type subnegotiation in the middle of the text must not reach the channel.
    out.write(bytes(255, 250, 24, 0, 'x', 't', 255, 240));
    out.write(" text".getBytes());
    out.write(gmcp("Comm.Channel.End \"rules\""));
    // IAC GA (249) marks a prompt, which isAtPrompt waits for.
    out.write(bytes(255, 249));
    out.flush();

    // The first six bytes of the reply refuse terminal type (WONT 24) and echo (DONT 1).
    assertArrayEquals(bytes(255, 252, 24, 255, 254, 1), read(in, 6));
    waitUntil(() -> telnet.isAtPrompt());
    // The colour codes and the subnegotiation are gone, and the three pieces of text form one
    // line.
    assertEquals("[plain green text]", ChannelText.self().getChannel("rules").lines.toString());
    game.close();
    listener.close();
  }

  @Test
  public void disconnectsThatMeetCloseOnce() throws Exception
  {
    ServerSocket listener = new ServerSocket(0);
    Telnet telnet = new Telnet();
    telnet.connect("localhost", listener.getLocalPort());
    Socket game = listener.accept();
    // The test reaches Telnet's private lock by reflection and holds it while both threads call
    // disconnect.
    Field sync = Telnet.class.getDeclaredField("sync");
    sync.setAccessible(true);
    final Throwable[] failed = new Throwable[2];
    Thread[] closers = new Thread[2];
    synchronized (sync.get(telnet))
    {
      for (int i = 0; i < 2; i++)
      {
        final int n = i;
        closers[i] = new Thread(() -> {
          try { telnet.disconnect(); } catch (Throwable t) { failed[n] = t; }
        });
        closers[i].start();
      }
      // Both threads must be blocked before the lock is released, so that the two disconnects
      // overlap as closely as the test can make them.
      waitUntil(() -> closers[0].getState() == Thread.State.BLOCKED && closers[1].getState() == Thread.State.BLOCKED);
    }
    closers[0].join();
    closers[1].join();
    // Neither disconnect may throw; each slot holds whatever its thread caught.
    assertArrayEquals(new Throwable[2], failed);
    game.close();
    listener.close();
  }

  /**
   * Frames a GMCP message as the server does, with IAC SB 201, the text, then IAC SE, so five
   * bytes more than the text; "A" becomes six bytes.
   */
  private static byte[] gmcp(String message)
  {
    byte[] text = message.getBytes();
    byte[] framed = new byte[text.length + 5];
    System.arraycopy(bytes(255, 250, 201), 0, framed, 0, 3);
    System.arraycopy(text, 0, framed, 3, text.length);
    framed[text.length + 3] = (byte)255;
    framed[text.length + 4] = (byte)240;
    return framed;
  }

  /**
   * Takes ints so that values above 127, such as 255, can be written without casts.
   */
  private static byte[] bytes(int... values)
  {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++) b[i] = (byte)values[i];
    return b;
  }

  /**
   * Each read blocks until the client sends a byte, so the test waits for the reply with no
   * timeout of its own.
   */
  private static byte[] read(InputStream in, int count) throws Exception
  {
    byte[] b = new byte[count];
    for (int i = 0; i < count; i++) b[i] = (byte)in.read();
    return b;
  }
}
