// Stand-in for a game's server, not the real thing: the games' servers can't be had here. It speaks
// just what the chat client uses: telnet with GMCP (option 201), the IRE.ChatLogin login, the
// channel list and channel messages typed as "<command> <text>". It prints each message it gets.
//
//   java -cp target/test-classes GameServer [port] name:password ...

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class GameServer implements Runnable
{
  private static final int IAC = 255, SB = 250, SE = 240, WILL = 251, WONT = 252, DO = 253, DONT = 254;
  private static final int GMCP = 201;

  // name, caption, command
  private static final String[][] CHANNELS = {
    {"newbie", "Newbie", "newbie"},
    {"clan", "Clan", "clt"},
    {"market", "Market", "market"},
  };

  private static final Hashtable accounts = new Hashtable();
  private static final Vector loggedIn = new Vector();

  private final Socket socket;
  private final OutputStream out;
  private String character;

  GameServer(Socket socket) throws IOException
  {
    this.socket = socket;
    this.out = socket.getOutputStream();
  }

  public static void main(String[] args) throws IOException
  {
    int port = 23;
    for (int i = 0; i < args.length; i++)
    {
      int colon = args[i].indexOf(':');
      if (colon > 0) accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
      else port = Integer.parseInt(args[i]);
    }

    ServerSocket server = new ServerSocket(port);
    log("listening on port " + port);
    while (true)
    {
      new Thread(new GameServer(server.accept())).start();
    }
  }

  private static synchronized void log(String line)
  {
    System.out.println(line);
    System.out.flush();
  }

  public void run()
  {
    try
    {
      InputStream in = socket.getInputStream();
      StringBuffer line = new StringBuffer();
      int b;
      while ((b = in.read()) >= 0)
      {
        if (b == IAC)
        {
          b = in.read();
          if (b == SB) readSubnegotiation(in);
          else if (b == WILL || b == WONT || b == DO || b == DONT)
          {
            int option = in.read();
            if (b == DO && option == GMCP) send(new byte[] {(byte)IAC, (byte)WILL, (byte)GMCP});
          }
        }
        else if (b == '\n')
        {
          typed(line.toString());
          line.setLength(0);
        }
        else if (b != '\r') line.append((char)b);
      }
    }
    catch (IOException e)
    {
      if (!socket.isClosed()) log("connection error: " + e.getMessage());
    }
    log("connection closed");
    close();
  }

  private void readSubnegotiation(InputStream in) throws IOException
  {
    int option = in.read();
    StringBuffer payload = new StringBuffer();
    int b;
    while ((b = in.read()) >= 0)
    {
      if (b == IAC)
      {
        b = in.read();
        if (b == SE) break;
      }
      payload.append((char)b);
    }
    if (option == GMCP) gmcp(payload.toString());
  }

  private void gmcp(String message)
  {
    log("GMCP " + message);
    int space = message.indexOf(' ');
    if (space < 0 || !message.substring(0, space).equals("IRE.ChatLogin")) return;

    String body = message.substring(space + 1);
    String name = field(body, "name");
    String password = field(body, "password");
    if (name == null || password == null || !password.equals(accounts.get(name)))
    {
      sendGMCP("Core.Goodbye", quote("Your character name or password is wrong."));
      close();
      return;
    }

    character = name;
    loggedIn.addElement(this);
    StringBuffer list = new StringBuffer("[");
    for (int i = 0; i < CHANNELS.length; i++)
    {
      if (i > 0) list.append(", ");
      list.append("{\"name\": ").append(quote(CHANNELS[i][0]))
        .append(", \"caption\": ").append(quote(CHANNELS[i][1]))
        .append(", \"command\": ").append(quote(CHANNELS[i][2])).append("}");
    }
    sendGMCP("Comm.Channel.List", list.append("]").toString());
  }

  private void typed(String line)
  {
    log("LINE " + line);
    if (character == null) return;
    int space = line.indexOf(' ');
    if (space < 0) return;
    String command = line.substring(0, space);
    String text = line.substring(space + 1).trim();

    for (int i = 0; i < CHANNELS.length; i++)
    {
      if (!CHANNELS[i][2].equals(command)) continue;
      String said = "(" + CHANNELS[i][1] + "): " + character + " says, \"" + text + "\"";
      Object[] everyone = loggedIn.toArray();
      for (int j = 0; j < everyone.length; j++)
      {
        ((GameServer)everyone[j]).channelMessage(CHANNELS[i][0], wrap(said, 80));
      }
    }
  }

  private synchronized void channelMessage(String channel, String text)
  {
    sendGMCP("Comm.Channel.Start", quote(channel));
    send(text.getBytes());
    sendGMCP("Comm.Channel.End", quote(channel));
  }

  // Breaks the text at spaces into lines of at most width columns, CR LF between them.
  private static String wrap(String text, int width)
  {
    StringBuffer wrapped = new StringBuffer();
    while (text.length() > width)
    {
      int cut = text.lastIndexOf(' ', width);
      if (cut <= 0) cut = width;
      wrapped.append(text.substring(0, cut)).append("\r\n");
      text = text.substring(cut).trim();
    }
    return wrapped.append(text).toString();
  }

  // The string value of "key" in a flat JSON object, or null.
  private static String field(String json, String key)
  {
    int at = json.indexOf(quote(key));
    if (at < 0) return null;
    at = json.indexOf('"', json.indexOf(':', at) + 1);
    if (at < 0) return null;
    StringBuffer value = new StringBuffer();
    for (int i = at + 1; i < json.length(); i++)
    {
      char ch = json.charAt(i);
      if (ch == '"') return value.toString();
      if (ch == '\\') ch = json.charAt(++i);
      value.append(ch);
    }
    return null;
  }

  private static String quote(String text)
  {
    StringBuffer json = new StringBuffer("\"");
    for (int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      if (ch == '"' || ch == '\\') json.append('\\');
      json.append(ch);
    }
    return json.append('"').toString();
  }

  private void sendGMCP(String message, String data)
  {
    byte[] payload = (message + " " + data).getBytes();
    byte[] framed = new byte[payload.length + 5];
    framed[0] = (byte)IAC;
    framed[1] = (byte)SB;
    framed[2] = (byte)GMCP;
    System.arraycopy(payload, 0, framed, 3, payload.length);
    framed[framed.length - 2] = (byte)IAC;
    framed[framed.length - 1] = (byte)SE;
    send(framed);
  }

  private synchronized void send(byte[] bytes)
  {
    try
    {
      out.write(bytes);
      out.flush();
    }
    catch (IOException e)
    {
      close();
    }
  }

  private void close()
  {
    loggedIn.removeElement(this);
    try { socket.close(); } catch (IOException ignore) {}
  }
}
