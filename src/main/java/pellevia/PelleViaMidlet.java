package pellevia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Each getter builds its component on first call and returns the same instance afterwards.
 */
public class PelleViaMidlet extends MIDlet implements CommandListener {

    private boolean midletPaused = false;

    private Command exitCommand;
    private Command okCommand;
    private Command itemCommand;
    private Command backCommand;
    private Command okCommand1;
    private Command exitCommand1;
    private Command stopCommand;
    private Form loginForm;
    private StringItem stringItem;
    private TextField edName;
    private TextField edPassword;
    private ChoiceGroup edGame;
    private Form chatForm;
    private TextField edCommand;
    private ChannelTextViewer channelView;
    private List channelsList;
    private Alert alertDisconnect;
    private Alert alertConnect;
    private Form connectingForm;
    private StringItem lblConnecting;

    /**
     * The PelleViaMidlet constructor.
     */
    public PelleViaMidlet() {
    }

    /**
     * Initializes the application.
     * It is called only once when the MIDlet is started. The method is called before the <code>startMIDlet</code> method.
     */
    private void initialize() {
    }

    /**
     * Performs an action assigned to the Mobile Device - MIDlet Started point.
     */
    public void startMIDlet() {
        // Client must hold this midlet before any command runs, since every screen change in
        // Client goes through it.
        Client.self().setMidlet(this);
        switchDisplayable(null, getLoginForm());
    }

    /**
     * Performs an action assigned to the Mobile Device - MIDlet Resumed point.
     */
    public void resumeMIDlet() {
    }

    /**
     * Switches a current displayable in a display. The <code>display</code> instance is taken from <code>getDisplay</code> method. This method is used by all actions in the design for switching displayable.
     * @param alert the Alert which is temporarily set to the display; if <code>null</code>, then <code>nextDisplayable</code> is set immediately
     * @param nextDisplayable the Displayable to be set
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        // With an alert, the display shows it first and moves to nextDisplayable once it is
        // dismissed. The alerts here use FOREVER, so the user must dismiss them.
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command the Command that was invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        // Dispatch is by screen first, then by command object identity. exitCommand and
        // exitCommand1 are separate objects for the login form and the channel list.
        if (displayable == channelsList) {
            if (command == exitCommand1) {
                Client.self().disconnect();
                exitMIDlet();
            } else if (command == itemCommand) {
                if (!Client.self().canOpenChat()) return;
                switchDisplayable(null, getChatForm());
            } else if (command == stopCommand) {
                Client.self().disconnect();
                switchDisplayable(null, getLoginForm());
            }
        } else if (displayable == chatForm) {
            if (command == backCommand) {
                switchDisplayable(null, getChannelsList());
            } else if (command == okCommand1) {
                Client.self().sendChat();
            }
        } else if (displayable == loginForm) {
            if (command == exitCommand) {
                exitMIDlet();
            } else if (command == okCommand) {
                // A failed check has already shown an alert, so the login form stays.
                if (!Client.self().canConnect()) return;
                // The status text is set before the switch. handleConnect returns at once because
                // connecting runs on its own thread.
                getLblConnecting().setText("Connecting to the game, please wait ...");
                switchDisplayable(null, getConnectingForm());
                Client.self().handleConnect();
            }
        }
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of loginForm component.
     * @return the initialized component instance
     */
    public Form getLoginForm() {
        if (loginForm == null) {
            loginForm = new Form("Welcome", new Item[] { getStringItem(), getEdGame(), getEdName(), getEdPassword() });
            loginForm.addCommand(getExitCommand());
            loginForm.addCommand(getOkCommand());
            loginForm.setCommandListener(this);
        }
        return loginForm;
    }

    /**
     * Returns an initiliazed instance of stringItem component.
     * @return the initialized component instance
     */
    public StringItem getStringItem() {
        if (stringItem == null) {
            stringItem = new StringItem("Welcome!", "To start, please enter your game, character name and password.", Item.PLAIN);
        }
        return stringItem;
    }

    /**
     * Returns an initiliazed instance of channelsList component.
     * @return the initialized component instance
     */
    public List getChannelsList() {
        if (channelsList == null) {
            // fillChannelList replaces these two rows when the channel list arrives.
            channelsList = new List("Channels", Choice.IMPLICIT);
            channelsList.append("List Element 1", null);
            channelsList.append("List Element 2", null);
            channelsList.addCommand(getItemCommand());
            channelsList.addCommand(getStopCommand());
            channelsList.addCommand(getExitCommand1());
            channelsList.setCommandListener(this);
            channelsList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
            // Selecting a row fires itemCommand, which opens that channel's chat.
            channelsList.setSelectCommand(getItemCommand());
            // The flags array must be at least as long as the row count.
            channelsList.setSelectedFlags(new boolean[] { false, false });
        }
        return channelsList;
    }

    /**
     * Returns an initiliazed instance of chatForm component.
     * @return the initialized component instance
     */
    public Form getChatForm() {
        if (chatForm == null) {
            // The viewer's preferred size comes from channelsList, so channelsList is created
            // whenever the viewer is measured.
            chatForm = new Form("Channel", new Item[] { getChannelView(), getEdCommand() });
            chatForm.addCommand(getOkCommand1());
            chatForm.addCommand(getBackCommand());
            chatForm.setCommandListener(this);
        }
        return chatForm;
    }

    /**
     * Returns an initiliazed instance of okCommand component.
     * @return the initialized component instance
     */
    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Login", Command.OK, 0);
        }
        return okCommand;
    }

    /**
     * Returns an initiliazed instance of itemCommand component.
     * @return the initialized component instance
     */
    public Command getItemCommand() {
        if (itemCommand == null) {
            itemCommand = new Command("Open", Command.ITEM, 0);
        }
        return itemCommand;
    }

    /**
     * Returns an initiliazed instance of okCommand1 component.
     * @return the initialized component instance
     */
    public Command getOkCommand1() {
        if (okCommand1 == null) {
            okCommand1 = new Command("Send", Command.OK, 0);
        }
        return okCommand1;
    }

    /**
     * Returns an initiliazed instance of backCommand component.
     * @return the initialized component instance
     */
    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    /**
     * Returns an initiliazed instance of stopCommand component.
     * @return the initialized component instance
     */
    public Command getStopCommand() {
        if (stopCommand == null) {
            stopCommand = new Command("Logout", Command.STOP, 0);
        }
        return stopCommand;
    }

    /**
     * Returns an initiliazed instance of exitCommand1 component.
     * @return the initialized component instance
     */
    public Command getExitCommand1() {
        if (exitCommand1 == null) {
            exitCommand1 = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand1;
    }

    /**
     * Returns an initiliazed instance of edName component.
     * @return the initialized component instance
     */
    public TextField getEdName() {
        if (edName == null) {
            // Names are limited to 32 characters, and word prediction is turned off.
            edName = new TextField("Character", null, 32, TextField.ANY | TextField.NON_PREDICTIVE);
            edName.setDefaultCommand(getOkCommand());
        }
        return edName;
    }

    /**
     * Returns an initiliazed instance of edGame component.
     * @return the initialized component instance
     */
    public ChoiceGroup getEdGame() {
        if (edGame == null) {
            edGame = new ChoiceGroup("Game", Choice.EXCLUSIVE);
            // Entry order must match the index-to-host switch in Client.handleConnect.
            edGame.append("Achaea", null);
            edGame.append("Aetolia", null);
            edGame.append("Imperian", null);
            edGame.append("Lusternia", null);
            edGame.append("Midkemia", null);
            edGame.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
            // On an EXCLUSIVE group with no true flag, the first entry is selected. The array must
            // cover all five entries.
            edGame.setSelectedFlags(new boolean[] { false, false, false, false, false });
        }
        return edGame;
    }

    /**
     * Returns an initiliazed instance of edPassword component.
     * @return the initialized component instance
     */
    public TextField getEdPassword() {
        if (edPassword == null) {
            // PASSWORD masks the input, and SENSITIVE asks the platform not to store or predict
            // it.
            edPassword = new TextField("Password", null, 32, TextField.ANY | TextField.PASSWORD | TextField.SENSITIVE | TextField.NON_PREDICTIVE);
            edPassword.setDefaultCommand(getOkCommand());
        }
        return edPassword;
    }

    /**
     * Returns an initiliazed instance of edCommand component.
     * @return the initialized component instance
     */
    public TextField getEdCommand() {
        if (edCommand == null) {
            // A message sent to a channel is at most 200 characters; Client prefixes it with the
            // channel command.
            edCommand = new TextField("", null, 200, TextField.ANY);
            edCommand.setLayout(Item.LAYOUT_DEFAULT);
            edCommand.setDefaultCommand(getOkCommand1());
        }
        return edCommand;
    }

    /**
     * Performs an action assigned to the selected list element in the channelsList component.
     */
    public void channelsListAction() {
        switch (getChannelsList().getSelectedIndex())
        {
        }
    }

    /**
     * Returns an initiliazed instance of channelView component.
     * @return the initialized component instance
     */
    public ChannelTextViewer getChannelView() {
        if (channelView == null) {
            // The viewer takes this midlet to read the display's foreground and background
            // colours.
            channelView = new ChannelTextViewer("Channel", this);
        }
        return channelView;
    }

    /**
     * Returns an initiliazed instance of alertDisconnect component.
     * @return the initialized component instance
     */
    public Alert getAlertDisconnect() {
        if (alertDisconnect == null) {
            // reportDisconnect replaces the text before every showing.
            alertDisconnect = new Alert("Disconnected", "<null>", null, AlertType.WARNING);
            alertDisconnect.setTimeout(Alert.FOREVER);
        }
        return alertDisconnect;
    }

    /**
     * Returns an initiliazed instance of alertConnect component.
     * @return the initialized component instance
     */
    public Alert getAlertConnect() {
        if (alertConnect == null) {
            // connectionError always sets the text before showing this alert.
            alertConnect = new Alert("Connect", null, null, AlertType.ERROR);
            alertConnect.setTimeout(Alert.FOREVER);
        }
        return alertConnect;
    }

    /**
     * Returns an initiliazed instance of connectingForm component.
     * @return the initialized component instance
     */
    public Form getConnectingForm() {
        if (connectingForm == null) {
            connectingForm = new Form("Connecting...", new Item[] { getLblConnecting() });
        }
        return connectingForm;
    }

    /**
     * Returns an initiliazed instance of lblConnecting component.
     * @return the initialized component instance
     */
    public StringItem getLblConnecting() {
        if (lblConnecting == null) {
            // Both start empty; commandAction and ConnectTask set the status text.
            lblConnecting = new StringItem("", "");
        }
        return lblConnecting;
    }

    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay () {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // Clears the display before destroyApp and notifyDestroyed end the MIDlet.
        switchDisplayable (null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // startApp runs at launch and again after each pause, so startMIDlet runs only on the
        // first start.
        if (midletPaused) {
            resumeMIDlet ();
        } else {
            initialize ();
            startMIDlet ();
        }
        midletPaused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        midletPaused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
    }

}
