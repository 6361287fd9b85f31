/*
 * Draws one channel's text as word-wrapped rows inside a form item, with the newest text at the
 * bottom, and scrolls back through history with the up and down keys. paint walks the channel's
 * lines from newest to oldest, counting wrapped rows with neededLines until the box plus the
 * scroll offset is covered. It then paints forward from that line with paintLine. scrollLines is
 * shared by paint, traverse and setChannel: setChannel resets it, traverse moves it by a page, and
 * paint clamps it when history runs out.
 */
package pellevia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ChannelTextViewer extends CustomItem
{
  private Font font;
  private String channel;
  // Number of lines scrolled back from the newest text
  private int scrollLines = 0;
  private MIDlet midlet;

  ChannelTextViewer(String title, MIDlet m)
  {
    super(title);
    midlet = m;
    setLayout(LAYOUT_2 | LAYOUT_VEXPAND | LAYOUT_EXPAND | LAYOUT_NEWLINE_AFTER);
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public final void setChannel(String name) 
  {
    channel = name;
    scrollLines = 0;
    invalidate();
    repaint();
  }

  public String getChannel() { return channel; }

  public void channelChanged(String name) 
  { 
    if (name.equals(channel))
    {
      invalidate(); 
      repaint(); 
    }
  }

  public int getMinimumHeight() { return 100; }
  public int getMinimumWidth() { return 100; }
  protected int getMinContentWidth() { return 100; }
  protected int getMinContentHeight() { return 100; }

  public int getPreferredWidth()
  {
    return Client.self().getMidlet().getChannelsList().getWidth();
  }

  public int getPreferredHeight() 
  {
    return Client.self().getMidlet().getChannelsList().getHeight()-40;
  }

  protected int getPrefContentWidth(int height) { return getPreferredWidth(); }
  protected int getPrefContentHeight(int width) { return getPreferredHeight(); }

  /**
   * Counts the rows a message takes when wrapped at textWidth, using the same word and space rules
   * as paintLine so that the two agree. For example, three words 30 pixels wide with a 5-pixel
   * space and a width of 70 give xPos 30, then 65, then 100; 100 overflows, so xPos restarts at 30
   * and the result is 2.
   */
  protected int neededLines(String msg, int textWidth)
  {
    int xPos = 0;
    int lines = 1;
    int spaceWidth = font.stringWidth(" ");

    StringBuffer word = new StringBuffer();

    for (int i=0; i<msg.length(); i++)
    {
      char ch = msg.charAt(i);

      if (ch != ' ' && ch != '\t' && ch != '\n')
      {
        word.append(ch);
        // The last character ends the word even when no separator follows it.
        if (i < (msg.length()-1)) continue;
      }

      // A run of separators yields no empty words.
      if (word.length() == 0) continue;

      int wordWidth = font.stringWidth(word.toString());
      int reqWidth = (xPos > 0 ? wordWidth + spaceWidth : wordWidth);
      word.setLength(0);

      xPos += reqWidth;
      if (xPos > textWidth)
      {
        xPos = wordWidth;
        lines++;
      }
    }

    return lines;
  }

  /**
   * Draws words from the left edge at yPos and moves down by spacing when a word would pass
   * textWidth. Returns the y of the row after its last row, which paint feeds into the next call.
   */
  protected int paintLine(Graphics g, String msg, int yPos, int textWidth, int spacing)
  {
    int xPos = 0;
    int spaceWidth = font.stringWidth(" ");

    StringBuffer word = new StringBuffer();

    for (int i=0; i<msg.length(); i++)
    {
      char ch = msg.charAt(i);

      if (ch != ' ' && ch != '\t' && ch != '\n')
      {
        word.append(ch);
        if (i < (msg.length()-1)) continue;
      }

      if (word.length() == 0) continue;

      int wordWidth = font.stringWidth(word.toString());
      int reqWidth = (xPos > 0 ? wordWidth + spaceWidth : wordWidth);
      int newxPos = xPos + reqWidth;

      // xPos becomes this word's start, one space past the previous word, while newxPos holds its
      // end.
      if (xPos > 0) xPos += spaceWidth;

      if (newxPos > textWidth)
      {
        xPos = 0;
        newxPos = wordWidth;
        yPos += spacing;
      }

      g.drawString(word.toString(), xPos, yPos, Graphics.TOP | Graphics.LEFT);

      word.setLength(0);
      xPos = newxPos;
    }
    return yPos + spacing;
  }

  protected void paint(Graphics g, int w, int h) 
  {
    int fg = Display.getDisplay(midlet).getColor(Display.COLOR_FOREGROUND);
    int bg = Display.getDisplay(midlet).getColor(Display.COLOR_BACKGROUND);

    g.setColor(bg);
    g.fillRect(0, 0, w, h);
    g.setColor(fg);
    g.setFont(font);

    // Four pixels of gap per row; traverse uses the same row height to size a page.
    int spacing = font.getHeight() + 4;
    ChannelText.Channel ch = ChannelText.self().getChannel(channel);
    if (ch == null) return;

    // Rounds up so that a partly visible row counts.
    int boxLines = h / spacing;
    if ((h % spacing) != 0) boxLines++;

    int height = 0;
    int id, lines = 0;
    int paintLine = 0;

    for (id=ch.lines.size()-1; id >= 0; id--)
    {
      int need = neededLines((String)ch.lines.elementAt(id), w);
      height += need * spacing;
      lines += need;

      // Enough rows now cover the box plus the rows scrolled back, so paintLine marks the oldest
      // message needed, which may be cut off at the top. Without a break, painting starts at the
      // first line.
      if (lines > (boxLines + scrollLines))
      {
        paintLine = id;
        break;
      }
      else if (id == 0 && scrollLines > lines)
      {
        // The offset is scrolled past the oldest message, so it is clamped to the total row count
        // and the view stops at the top of history.
        scrollLines = lines;
      }
    }

    height -= scrollLines * spacing;

    // height is the rows from paintLine down, minus those scrolled below the box. Example: h 100,
    // spacing 20, 7 rows and no scroll give yPos -40, so the first message starts above the top
    // edge. A short history gives a positive value, which is pinned to 0 so the text starts at the
    // top.
    int yPos = h - height;
    if (yPos > 0) yPos = 0;

    // Stops at the bottom edge or after the newest line.
    for (; yPos<h; paintLine++)
    {
      if (paintLine >= ch.lines.size()) break;
      yPos = paintLine(g, (String)ch.lines.elementAt(paintLine), yPos, w, spacing);
    }
  }


  /**
   * Up adds a page, one row fewer than fits the viewport, to the scroll offset. Down subtracts a
   * page, floored at 0, and returns false when already at 0 so focus can leave the item. Left and
   * right are consumed with no change.
   */
  protected boolean traverse(
    int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
  {
    if (font == null) return false;

    ChannelText.Channel ch = ChannelText.self().getChannel(channel);
    if (ch == null) return false;

    int lines = viewportHeight / (font.getHeight() + 4) - 1;

    switch (dir)
    {
      case Canvas.UP:
        scrollLines += lines;
        repaint();
        return true;

      case Canvas.LEFT:
      case Canvas.RIGHT:
        return true;

      case Canvas.DOWN:
        if (scrollLines == 0) return false;
        scrollLines -= lines;
        if (scrollLines < 0) scrollLines = 0;
        repaint();
        return true;

      default:
        break;
    }
    return true;
  }
}
