/*
 * Checks the login form a fresh MIDlet shows, the alerts that turn away a login with a missing
 * name or password before any connection is made, and that Exit destroys the MIDlet. No game
 * server is started for these tests.
 */
package pellevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static pellevia.Emulator.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class LoginFormTest
{
  @Before
  public void startMidlet()
  {
    Emulator.start();
  }

  @Test
  public void startShowsTheLoginForm() throws Exception
  {
    Form form = midlet.getLoginForm();
    assertSame(form, midlet.getDisplay().getCurrent());
    assertEquals("Welcome", form.getTitle());
    // Item 1 is the game choice with five entries; the name and password fields follow it.
    assertSame(midlet.getEdGame(), form.get(1));
    assertEquals(5, midlet.getEdGame().size());
    assertEquals("Character", form.get(2).getLabel());
    assertEquals("Password", form.get(3).getLabel());
    assertEquals("[Exit, Login]", commandLabels(form));
  }

  @Test
  public void loginNeedsANameAndAPassword()
  {
    Alert alert = midlet.getAlertConnect();

    // A one-letter name is turned away with the name alert.
    login("B", "secret");
    showing(alert);
    assertEquals("Please enter your character name.", alert.getString());

    // The login form is put back on the event thread before the second try.
    onEventThread(() -> midlet.switchDisplayable(null, midlet.getLoginForm()));
    showing(midlet.getLoginForm());
    // A password of one letter padded with spaces is turned away with the password alert.
    login("Bob", " x ");
    showing(alert);
    assertEquals("Please enter your password.", alert.getString());
    // The connecting label stays empty, so refused input never starts a connection.
    assertEquals("", midlet.getLblConnecting().getText());
  }

  @Test
  public void exitDestroysTheMidlet()
  {
    command(midlet.getExitCommand(), midlet.getLoginForm());
    waitUntil(() -> destroyed());
  }

  private static String commandLabels(Displayable screen) throws Exception
  {
    // getCommands is not public in the emulator's Displayable, so it is reached by reflection; the
    // labels come in that Vector's order.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    Vector commands = (Vector)getCommands.invoke(screen);
    Vector labels = new Vector();
    for (int i = 0; i < commands.size(); i++) labels.addElement(((Command)commands.elementAt(i)).getLabel());
    return labels.toString();
  }
}
