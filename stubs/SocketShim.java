// Host shim for MicroEmulator 2.0.4, not part of the MIDlet: Telnet.connect opens
// "socket://host:port;deviceside=true", a parameter meant for the phones the MIDlet targets, and
// the emulator's own socket handler can't parse a port followed by parameters. Loaded with
// "--impl SocketShim", this handler takes the socket scheme, drops everything from the first ';'
// and hands the rest to the emulator's socket handler. The emulator also applies
// Display.setCurrent(alert, next) at once but queues setCurrent(next), so the alert of a connection
// refused at once could be replaced by the screen set just before it: the shim lets the queued
// screen changes land first, as a phone's network delay does.

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SocketShim extends ConnectorAdapter implements ImplementationInitialization
{
  public void registerImplementation(Map parameters)
  {
    ImplFactory.registerGCF("socket", this);
  }

  public void notifyMIDletStart() {}

  public void notifyMIDletDestroyed() {}

  public Connection open(String name, int mode, boolean timeouts) throws IOException
  {
    int params = name.indexOf(';');
    if (params >= 0) name = name.substring(0, params);

    final Object shown = new Object();
    synchronized (shown)
    {
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable()
      {
        public void run() { synchronized (shown) { shown.notify(); } }
      });
      try { shown.wait(1000); } catch (InterruptedException e) {}
    }
    return new org.microemu.cldc.socket.Connection().open(name);
  }
}
