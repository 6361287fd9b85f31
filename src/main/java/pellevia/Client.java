/*
 * Runs the chat session: it checks the login form, picks a host, connects and logs in on a
 * background thread, and turns events from the telnet object into channel text and screen changes.
 * Plain text is collected into channelText only between comm.channel.start and comm.channel.end
 * messages, then stored as one line in ChannelText, and the viewer is told to redraw. The server's
 * channel list fills channelList, whose order matches the rows of the channels List, so a selected
 * index maps back to a name. inChannel, channelText, channelList and disconnectReason are shared
 * by these handlers.
 */
package pellevia;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

public class Client
{
  static Client _self = null;
  private Telnet telnet = null;
  private String lastError = null;
  private PelleViaMidlet midlet = null;
  private String inChannel = null;
  private StringBuffer channelText;
  private Vector channelList = null;
  private String disconnectReason = null;

  private static final String VERSION = "1.0";

  private Client()
  {
    telnet = new Telnet();
    channelText = new StringBuffer();
    channelList = new Vector();
  }

  public static Client self()
  {
    if (_self == null) _self = new Client();
    return _self;
  }

  public void setMidlet(PelleViaMidlet m) { midlet = m; }
  public PelleViaMidlet getMidlet() { return midlet; }

  public String getLastError() { return lastError; }

  /**
   * Splits the message at the first space into a lower-cased name and a trimmed body. A message
   * with no space keeps its whole text unchanged and a null body.
   */
  protected void handleGMCPMessage(String msg)
  {
    msg = msg.trim();
    String body = null;

    int space = msg.indexOf(" ");
    if (space > 0)
    {
      body = msg.substring(space+1).trim();
      msg = msg.substring(0, space).trim().toLowerCase();
    }

    if (msg.equals("comm.channel.start"))
    {
      if (body == null) return;
      // Opens the collecting window for this channel; text events outside it are dropped.
      inChannel = jsonDecode(body);
    }
    else if (msg.equals("comm.channel.end"))
    {
      if (inChannel == null) return;
      // The collected text becomes one stored line, and the buffer is emptied for the next
      // message.
      ChannelText.self().addLine(inChannel, channelText.toString());
      channelText.setLength(0);
      midlet.getChannelView().channelChanged(inChannel);
      inChannel = null;
    }
    else if (msg.equals("comm.channel.list"))
    {
      if (body == null) return;
      channelList.removeAllElements();
      body = body.trim();
//
// Strip the outer []
//
      body = body.substring(1, body.length() - 1).trim();
      if (body.length() == 0) return;

//
// Strip the outer {}
//
      body = body.substring(1, body.length() - 1).trim();

      while (body.length() > 0)
      {
        // Each pass cuts one object off the front; idx + 4 skips the four-character separator.
        int idx = body.indexOf("}, {");
        String element = (idx >= 0 ? body.substring(0, idx) : body);
        if (idx >= 0) body = body.substring(idx + 4);
        else body = "";

        element = element.trim();
        String name = null, caption = null, command = null;

        while (element.length() > 0)
        {
          idx = element.indexOf("\", \"");
          // The entry keeps its closing quote (1+idx) and the rest resumes at the next opening
          // quote (idx + 3), so both halves stay quoted for jsonDecode. For example, "name":
          // "chat", "caption": "Chat" splits into "name": "chat" and "caption": "Chat".
          String entry = (idx >= 0 ? element.substring(0, 1+idx) : element);
          if (idx >= 0) element = element.substring(idx + 3);
          else element = "";

          entry = entry.trim();
          idx = entry.indexOf("\": \"");
          if (idx >= 0)
          {
            String attrib = jsonDecode(entry.substring(0, 1+idx));
            String value = jsonDecode(entry.substring(idx + 3));

            if (attrib.equals("name")) name = value;
            else if (attrib.equals("caption")) caption = value;
            else if (attrib.equals("command")) command = value;
          }
        }

        // Objects without a name are skipped; a missing command or caption falls back to the name.
        if (name == null) continue;
        if (command == null) command = name;
        if (caption == null) caption = name;

        ChannelText.Channel ch = ChannelText.self().getChannel(name);
        ch.command = command;
        ch.caption = caption;

        // Keeps server order, which canOpenChat relies on to map List indexes.
        channelList.addElement(name);
      }

      fillChannelList();
    }
    else if (msg.equals("core.goodbye"))
    {
      if (body == null) return;
      // Saved so that reportDisconnect shows the server's reason instead of the default text.
      disconnectReason = jsonDecode(body);
    }
  }

  public void telnetEvent(Telnet telnet, int type, String text)
  {
    switch (type)
    {
      case Telnet.CONNECTED:
        // Once connected, the Telnet instance is run as a Runnable on a new thread.
        Thread t = new Thread(telnet);
        t.start();
        break;

      case Telnet.DISCONNECTED:
        reportDisconnect(text);
        break;

      case Telnet.TEXT_READ:
        if (inChannel == null) return;
        channelText.append(text);
        break;

      case Telnet.GMCP_MESSAGE:
        handleGMCPMessage(text);
        break;

      case Telnet.NEW_LINE:
        if (inChannel == null) return;
        if (channelText.length() == 0) return;
        // A line break inside channel text becomes one space, never doubled and never leading, so
        // the message wraps as one paragraph in the viewer.
        if (channelText.charAt(channelText.length() - 1) != ' ') channelText.append(' ');
        break;

      default:
        break;
    }
  }

  public boolean connect(String host, int port)
  {
    try
    {
      telnet.connect(host, port);
      // Both GMCP messages follow the connect directly. An IOException from any of the three calls
      // is stored in lastError and yields false.
      telnet.writeGMCP("Core.Hello", "{\"client\": \"IREMobile\", \"version\": \"1.0\"}");
      telnet.writeGMCP("Core.Supports.Set", "[\"Comm.Channel 1\"]");
    }
    catch (IOException e)
    {
      lastError = e.getMessage();
      return false;
    }

    return true;
  }

  public void disconnect()
  {
    telnet.disconnect();
  }

  /**
   * Drops each backslash and keeps the next character as it is, so \" gives a quote and \n gives
   * the letter n. After trimming, the first and last characters, meant to be quotes, are cut off.
   */
  protected String jsonDecode(String str)
  {
    StringBuffer json = new StringBuffer();
    boolean slash = false;

    str = str.trim();

    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      if (slash)
      {
        json.append(ch);
        slash = false;
      }
      else if (ch == '\\')
      {
        slash = true;
      }
      else
      {
        json.append(ch);
      }
    }

//   Remove outer quotes
    return json.toString().substring(1, json.length() - 1);
  }

  /**
   * Wraps the text in quotes and escapes only quotes and backslashes, so ab"c becomes "ab\"c",
   * which jsonDecode turns back into ab"c.
   */
  protected String jsonEncode(String str)
  {
    StringBuffer json = new StringBuffer();

    json.append('\"');
    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      if (ch == '\"' || ch == '\\') json.append('\\');
      json.append(ch);
    }
    json.append('\"');

    return json.toString();
  }

  public void login(String name, String password)
  {
    telnet.writeGMCP("IRE.ChatLogin",
      (new StringBuffer())
        .append("{\"name\": ").append(jsonEncode(name))
        .append(", \"password\": ").append(jsonEncode(password))
        .append("}").toString());
  }

  /**
   * Runs before handleConnect: a game must be selected, and the name and the password each need at
   * least two characters after trimming. Each failure shows the connect alert and returns false.
   */
  public boolean canConnect()
  {
    String name = midlet.getEdName().getString();
    String password = midlet.getEdPassword().getString();
    int game = midlet.getEdGame().getSelectedIndex();

    if (game < 0)
    {
      connectionError("Please select a game.");
      return false;
    }

    if (name != null) name = name.trim();
    if (name == null || name.length() < 2)
    {
      connectionError("Please enter your character name.");
      return false;
    }

    if (password != null) password = password.trim();
    if (password == null || password.length() < 2)
    {
      connectionError("Please enter your password.");
      return false;
    }

    return true;
  }

  /**
   * Started on a new thread by handleConnect, so the connect and the login run off the command
   * handler's thread.
   */
  class ConnectTask implements Runnable
  {
    private String host;
    private String name;
    private String password;
    int port;

    ConnectTask(String host, int port, String name, String password)
    {
      this.host = host;
      this.port = port;
      this.name = name;
      this.password = password;
    }

    public void run()
    {
      if (!connect(host, port))
      {
        // The error detail, or Unknown error when none was recorded, is appended directly after
        // the fixed sentence.
        connectionError((new StringBuffer())
          .append("Connection attempt failed. Please check your network settings and try again.")
          .append((lastError == null ? "Unknown error" : lastError)).toString());
        return;
      }

      midlet.getLblConnecting().setText("Logging in ...");
      login(name.trim(), password.trim());
    }
  }

  public void handleConnect()
  {
    String name = midlet.getEdName().getString();
    String password = midlet.getEdPassword().getString();
    int game = midlet.getEdGame().getSelectedIndex();
    // The password is read before the field is cleared.
    midlet.getEdPassword().setString("");

    String host = null;

    switch (game)
    {
      case 0:
        host = "server-one.example";
        break;

      case 1:
        host = "server-two.example";
        break;

      case 2:
        host = "server-three.example";
        break;

      case 3:
        host = "server-four.example";
        break;

      case 4:
        host = "server-five.example";
        break;
    }


    // An index outside 0 to 4 leaves host null, so nothing is started.
    if (host == null) return;
    // A pellevia.host system property overrides the chosen host; the port is always 23.
    String hostSetting = System.getProperty("pellevia.host");
    if (hostSetting != null) host = hostSetting;

    ConnectTask t = new ConnectTask(host, 23, name, password);
    Thread thread = new Thread(t);
    thread.start();
  }

  /**
   * Walks channelList to the List's selected index, then labels the viewer with that channel's
   * caption and switches it to that channel. Returns false when nothing is selected or the index
   * is past the list.
   */
  public boolean canOpenChat()
  {
    int idx = midlet.getChannelsList().getSelectedIndex();
    if (idx < 0) return false;

    Enumeration en = channelList.elements();
    for (int i = 0; en.hasMoreElements(); i++)
    {
      String name = (String)en.nextElement();
      if (i < idx) continue;

      ChannelText.Channel ch = ChannelText.self().getChannel(name);
      ChannelTextViewer view = midlet.getChannelView();
      view.setLabel(ch.caption);
      view.setChannel(name);
      return true;
    }

    return false;
  }

  public void sendChat()
  {
    String text = midlet.getEdCommand().getString();
    if (text == null) return;
    text = text.trim();
    if (text.length() == 0) return;

    String channel = midlet.getChannelView().getChannel();
    if (channel == null) return;

    ChannelText.Channel ch = ChannelText.self().getChannel(channel);
    // Only channels named in the server list get a command; one created by incoming text alone has
    // none, and sending is skipped.
    if (ch.command == null) return;

    // Sends the command, a space and the text as one line, then clears the input.
    telnet.println((new StringBuffer()).append(ch.command).append(" ").append(text).toString());
    midlet.getEdCommand().setString("");
  }

  /**
   * Rebuilds the List from channelList in the same order, showing captions, and shows it; this is
   * how the screen moves on after login.
   */
  protected void fillChannelList()
  {
    Enumeration en = channelList.elements();
    List l = midlet.getChannelsList();

    l.deleteAll();

    while (en.hasMoreElements())
    {
      String name = (String)en.nextElement();
      ChannelText.Channel ch = ChannelText.self().getChannel(name);

      l.append(ch.caption, null);
    }

    midlet.switchDisplayable(null, l);
  }

  protected void reportDisconnect(String text)
  {
    // The passed text is replaced. A saved goodbye reason is shown once and then cleared;
    // otherwise a fixed message is used.
    text = "Connection has been closed.";
    if (disconnectReason != null)
    {
      text = disconnectReason;
      disconnectReason = null;
    }

    Alert a = midlet.getAlertDisconnect();
    a.setString(text);

    midlet.switchDisplayable(a, midlet.getLoginForm());
  }

  protected void connectionError(String error)
  {
    // A null error falls back to a generic message; the alert then returns to the login form.
    if (error == null) error = "Unable to connect to the game.";

    Alert a = midlet.getAlertConnect();
    a.setString(error);

    midlet.switchDisplayable(a, midlet.getLoginForm());
  }
}
