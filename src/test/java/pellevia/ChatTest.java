/*
 * Drives the chat screens of the running MIDlet against a local game server process and checks how
 * channel text is gathered and shown. Before each test the emulator starts a fresh MIDlet, a
 * server is launched with the one account bob:secret, and bob logs in, which leaves the channel
 * list in the channels field. After each test the client disconnects on the event thread and the
 * server process is killed. Most tests act through commands and the event thread as a user would,
 * while channelTextRules and viewerRules call Client, ChannelText and the viewer directly.
 */
package pellevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pellevia.Emulator.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ChatTest
{
  /**
   * The list shown after login; showing() compares screens by identity, so later checks prove that
   * this same List object is back on screen.
   */
  private List channels;

  @Before
  public void logIn() throws Exception
  {
    Emulator.start();
    // startServer returns only once the server process prints that it listens on port 23, so the
    // login right after finds it ready.
    startServer("bob:secret");
    login("bob", "secret");
    channels = showingChannels();
  }

  @After
  public void stop() throws Exception
  {
    // The client disconnects before the server is killed; killing the server under a live
    // connection makes the client show its disconnect alert instead, as ConnectTest checks.
    onEventThread(() -> Client.self().disconnect());
    stopServer();
  }

  /**
   * Entries follow the server's channel order, 0 Newbie, 1 Clan, 2 Market; the selection is set on
   * the event thread, then the list's item command is fired and the test waits for the chat form.
   */
  private void open(int entry)
  {
    onEventThread(() -> channels.setSelectedIndex(entry, true));
    command(midlet.getItemCommand(), channels);
    showing(midlet.getChatForm());
  }

  @Test
  public void openShowsTheChannel()
  {
    open(1);
    // The view takes its label from the channel's caption and its channel from the name field of
    // the list, so "Clan" and "clan" tell the two apart.
    assertEquals("Clan", midlet.getChannelView().getLabel());
    assertEquals("clan", midlet.getChannelView().getChannel());

    // a key press on the chat form must leave the emulator's event thread alive
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed('1');
    // The empty action only finishes if the event thread still serves callSerially; a dead thread
    // makes waitUntil time out after five seconds.
    onEventThread(() -> {});
  }

  @Test
  public void sendWritesToTheChannel()
  {
    open(1);
    TextField field = midlet.getEdCommand();
    // Blank input is sent first; the count of LINE entries at the end shows that only the real
    // message reached the server.
    onEventThread(() -> field.setString("   "));
    command(midlet.getOkCommand1(), midlet.getChatForm());
    String text = "a message long enough that the game server breaks it over two lines of its text";
    onEventThread(() -> field.setString(text));
    command(midlet.getOkCommand1(), midlet.getChatForm());

    // "clt" is the Clan channel's command from the channel list, and the server logs every typed
    // line with the LINE prefix.
    assertEquals("LINE clt " + text, serverSaw("LINE "));
    assertEquals("", field.getString());
    Vector lines = ChannelText.self().getChannel("clan").lines;
    // Lines arrive when the server echoes the message back over telnet, on another thread, so the
    // test waits for them.
    waitUntil(() -> lines.size() == 1);
    // The said line is 99 characters, so the server wraps it at its last space within 80 columns
    // into two lines with CR LF between; the client joins them with one space, so the single
    // stored line equals the unbroken text.
    assertEquals("(Clan): bob says, \"" + text + "\"", lines.elementAt(0));
    assertEquals(1, serverLog.stream().filter(line -> ((String)line).startsWith("LINE ")).count());
  }

  @Test
  public void backShowsTheChannels()
  {
    open(0);
    command(midlet.getBackCommand(), midlet.getChatForm());
    showing(channels);
  }

  @Test
  public void aNewChannelListReplacesTheOld()
  {
    // Logging out sends the MIDlet back to the login form; the second login fills the list again.
    command(midlet.getStopCommand(), channels);
    showing(midlet.getLoginForm());
    login("bob", "secret");
    showing(channels);
    // showing(channels) above is an identity check, so the old List object is reused, and three
    // entries rather than six show that its old entries were replaced.
    assertEquals(3, channels.size());
    assertEquals("Newbie", channels.getString(0));
  }

  @Test
  public void channelTextRules()
  {
    // The events go straight to Client.telnetEvent with no connection behind them; only text
    // between a Comm.Channel.Start and its End goes to that channel.
    Client client = Client.self();
    ChannelText text = ChannelText.self();
    text.addLine("other", "kept");
    client.telnetEvent(null, Telnet.TEXT_READ, "outside");
    client.telnetEvent(null, Telnet.GMCP_MESSAGE, "Comm.Channel.Start \"rules\"");
    client.telnetEvent(null, Telnet.TEXT_READ, "Welcome, Bob!");
    client.telnetEvent(null, Telnet.NEW_LINE, null);
    client.telnetEvent(null, Telnet.TEXT_READ, "This line ");
    client.telnetEvent(null, Telnet.NEW_LINE, null);
    client.telnetEvent(null, Telnet.TEXT_READ, "ends.");
    client.telnetEvent(null, Telnet.GMCP_MESSAGE, "Comm.Channel.End \"rules\"");
    client.telnetEvent(null, Telnet.TEXT_READ, "outside");
    client.telnetEvent(null, Telnet.NEW_LINE, null);
    client.telnetEvent(null, Telnet.GMCP_MESSAGE, "Comm.Channel.Start \"rules\"");
    client.telnetEvent(null, Telnet.TEXT_READ, "Next.");
    client.telnetEvent(null, Telnet.GMCP_MESSAGE, "Comm.Channel.End \"rules\"");

    // Each line break inside a block turns into a single space, even after "This line ", which
    // already ends in one, and each End closes the line, so the second block gives "Next." as a
    // line of its own; "outside" appears in neither channel.
    assertEquals("[Welcome, Bob! This line ends., Next.]", text.getChannel("rules").lines.toString());
    // A line added earlier to another channel stays untouched.
    assertEquals("[kept]", text.getChannel("other").lines.toString());
  }

  @Test
  public void viewerRules()
  {
    ChannelTextViewer viewer = midlet.getChannelView();
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // neededLines counts the rows the text takes at a pixel width: the full width fits one row, a
    // width just short of "ccc" pushes that word to a second row, and the width of "aaa bb" leaves
    // room for one word per row.
    assertEquals(1, viewer.neededLines("aaa bbb ccc", font.stringWidth("aaa bbb ccc")));
    assertEquals(2, viewer.neededLines("aaa bbb ccc", font.stringWidth("aaa bbb cc")));
    assertEquals(3, viewer.neededLines("aaa bbb ccc", font.stringWidth("aaa bb")));

    // traverse follows the MIDP CustomItem contract, where true keeps the traversal inside the
    // item and false lets focus leave it; the view here is 100 by 100 and rect receives the
    // visible rectangle.
    viewer.setChannel("scroll");
    int[] rect = new int[4];
    assertFalse(viewer.traverse(Canvas.DOWN, 100, 100, rect));
    assertTrue(viewer.traverse(Canvas.UP, 100, 100, rect));
    assertTrue(viewer.traverse(Canvas.DOWN, 100, 100, rect));
    assertFalse(viewer.traverse(Canvas.DOWN, 100, 100, rect));
  }
}
