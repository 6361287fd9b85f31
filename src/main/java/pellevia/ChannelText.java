/*
 * Keeps one shared registry of chat channels keyed by name, each holding its received lines plus
 * the caption and command set from the server's channel list. getChannel creates and stores a
 * missing channel, so it never returns null.
 */
package pellevia;

import java.util.Hashtable;
import java.util.Vector;

public class ChannelText
{
  public class Channel
  {
    Vector lines;
    String caption;
    String command;
    Channel() { lines = new Vector(); caption = null; command = null; }
  }

  private Hashtable channels = new Hashtable();

  private static ChannelText _self = null;

  private ChannelText() {}

  public static ChannelText self() 
  {
    if (_self == null)
    {
      _self = new ChannelText();
    }
    return _self;
  }

  public void addLine(String channel, String line)
  {
    Channel ch = getChannel(channel);
    ch.lines.addElement(line);
  }

  public Channel getChannel(String channel)
  {
    Channel ch = (Channel)channels.get(channel);
    if (ch == null)
    {
      ch = new Channel();
      channels.put(channel, ch);
    }
    return ch;
  }

}
