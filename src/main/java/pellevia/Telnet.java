/*
 * Implements a telnet client that reads a socket byte by byte, strips ANSI escape sequences and
 * telnet commands, and reports text, line ends, prompts and GMCP messages as events to
 * Client.self(). connect opens the socket, asks the server for GMCP with IAC DO, and fires
 * CONNECTED; run is the read loop that feeds each byte to processInput, whose state machine in
 * parseState collects text in textBuf. Output from print, println, writeGMCP and negotiation
 * replies is written under the sync lock, and any I/O failure leads to disconnect, which fires
 * DISCONNECTED.
 */
package pellevia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class Telnet implements Runnable
{
    public static final byte TELOPT_GMCP = (byte)201;
    private final static byte IAC = (byte)255;
    private final static byte DONT = (byte)254;
    private final static byte DO = (byte)253;
    private final static byte WONT = (byte)252;
    private final static byte WILL = (byte)251;
    private final static byte SB = (byte)250;
    private final static byte GA = (byte)249;
    private final static byte SE = (byte)240;
    private final static char ESCAPE = (char)27;

    /**
     * States of processInput's parser; parseState keeps its value between calls, so a sequence
     * split across reads is still parsed.
     */
    private static final int S_NORMAL = 0;
    private static final int S_ESCAPE = 1;
    private static final int S_ANSI_BODY = 2;
    private static final int S_TELNET_IAC = 3;
    private static final int S_TELNET_NEG = 4;
    private static final int S_TSUB_SKIP = 5;
    private static final int S_TSUB_TYPE = 6;
    private static final int S_TSUB_SKIP_IAC = 7;
    private static final int S_GMCP_MSG = 8;
    private static final int S_GMCP_IAC = 9;

    private static final byte[] GMCP_START = {IAC, SB, TELOPT_GMCP};
    private static final byte[] GMCP_END = {IAC, SE};

    private static final byte[] CRLF = {(byte)13, (byte)10};

    /**
     * Event types passed to Client's telnetEvent, some with a text payload.
     */
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    public static final int GOT_PROMPT = 3;
    public static final int TEXT_READ = 4;
    public static final int GMCP_MESSAGE = 5;
    public static final int NEW_LINE = 6;

    private String host;
    private int port;
    private SocketConnection socket;
    private InputStream instream;
    private OutputStream outstream;

    private int parseState;
    /**
     * Holds the WILL, WONT, DO or DONT byte until the option byte that follows it arrives.
     */
    private byte parseTelnetNeg;
    /**
     * Set by GA and cleared by any byte other than IAC in the normal state.
     */
    private boolean at_prompt;

    /**
     * Collects printable text until the next event, or the body of a single GMCP message.
     */
    private StringBuffer textBuf;

    private final Integer sync = new Integer(0);

    public Telnet()
    {
	parseState = S_NORMAL;
    }

    public String getHost()
    {
	return host;
    }

    public int getPort()
    {
	return port;
    }

    public synchronized boolean isConnected()
    {
	return socket != null;
    }

    public synchronized boolean isAtPrompt()
    {
	return at_prompt;
    }

    public void connect(String host, int port) throws IOException
    {
	if ( isConnected() )
	    return;

	// The third argument asks for timeout exceptions; a failure here leaves socket unset.
	socket = (SocketConnection)Connector.open("socket://"+host+":"+port+";deviceside=true",
						  Connector.READ_WRITE, true);
	try
	{
	    // DELAY 0 turns off Nagle's algorithm, so short commands go out at once.
	    socket.setSocketOption(SocketConnection.DELAY, 0);
	    socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
	    instream = socket.openInputStream();
	    outstream = socket.openOutputStream();

	    textBuf = new StringBuffer();
	    this.host = host;
	    this.port = port;
	    // The server's answer to this request is handled by processInput; the bytes are sent by a
	    // later flush.
	    write_telnet(DO, TELOPT_GMCP);
	}
	catch(IOException e)
	{
	    // A half-opened socket is closed, so that a later connect tries again.
	    try { socket.close(); } catch(IOException ignore) {}
	    socket = null;
	    throw e;
	}

	fireTelnetEvent(CONNECTED);
    }

    private void disconnect(IOException reason)
    {
	synchronized( sync )
	{
	    // A second call after the socket is closed returns without firing another DISCONNECTED.
	    if ( !isConnected() )
		return;

	    try
	    {
		socket.close();
		instream.close();
		outstream.close();
	    }
	    catch(IOException ignore) {}

	    socket = null;
	}
	// The event is fired outside the lock, so a listener may call back into this object.
	fireTelnetEvent(DISCONNECTED, reason==null?"You have been disconnected from the server.":reason.getMessage());
    }

    public void disconnect()
    {
	disconnect(null);
    }

    public void print(String str)
    {
	try
	{
	    synchronized( sync )
	    {
		outstream.write(str.getBytes());
		outstream.flush();
	    }
	}
	catch(IOException e)
	{
	    disconnect(e);
	}
    }

    public void println(String str)
    {
	try
	{
	    synchronized( sync )
	    {
		outstream.write(str.getBytes());
		// Telnet line ending CR LF follows the text.
		outstream.write(CRLF);
		outstream.flush();
	    }
	}
	catch(IOException e)
	{
	    disconnect(e);
	}
    }

    public void writeGMCP(String message, String gmcp)
    {
	try
	{
	    synchronized( sync )
	    {
		// Frame is IAC SB 201, the name, a space, the data, then IAC SE; writeGMCP("Core.Hello",
		// "{}") sends the payload "Core.Hello {}".
		outstream.write(GMCP_START);
		outstream.write((message+" "+gmcp).getBytes());
		outstream.write(GMCP_END);
		outstream.flush();
	    }
	}
	catch(IOException e)
	{
	    disconnect(e);
	}
    }

    public void run()
    {
	// A new session starts outside any half-parsed sequence.
	parseState = S_NORMAL;
	byte[] readbuf = new byte[512];
	boolean keep_reading = true;

	while ( isConnected() && keep_reading )
	{
	    try
	    {
		// Pending output is flushed before the read blocks.
		synchronized(sync) { outstream.flush(); }
		int b = instream.read();
		// End of stream ends the loop, and the check after it reports the default disconnect
		// message.
		if ( b < 0 )
		{
		    keep_reading = false;
		    break;
		}
		processInput( (byte)b );
	    }
	    catch(IOException e)
	    {
		keep_reading = false;
		disconnect(e);
	    }
	}

	if ( isConnected() )
	    disconnect();
    }

    private void write_telnet(byte cmd, byte opt) throws IOException
    {
	synchronized( sync )
	{
	    outstream.write(IAC);
	    outstream.write(cmd);
	    outstream.write(opt);
	}
    }

    protected void fireTelnetEvent(int type)
    {
	fireTelnetEvent(type, null);
    }

    protected void fireTelnetEvent(int type, String data)
    {
	Client.self().telnetEvent(this, type, data);
    }

    protected void fireTextEvent(int type)
    {
	// An empty buffer fires nothing, so repeated calls are cheap.
	if ( textBuf.length() == 0 )
	    return;
	fireTelnetEvent(type, textBuf.toString());
	textBuf.setLength(0);
    }

    private void processInput(byte b) throws IOException
    {

	switch ( parseState )
	{
	case S_ESCAPE:
	    // ESC [ begins a control sequence; after any other byte the escape ends and that byte is
	    // dropped.
	    if ( b == '[' )
	    {
		parseState = S_ANSI_BODY;
	    }
	    else
		parseState = S_NORMAL;
	    break;

	// Every byte up to the letter is dropped, so ESC [ 1 ; 3 1 m leaves no text.
	case S_ANSI_BODY:
	    // an ANSI sequence ends with a letter
	    if ( (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') )
		parseState = S_NORMAL;
            
	    break;

	case S_TELNET_IAC: // now in telnet negotiations
	    switch( b )
	    {
	    case SB:
		parseState = S_TSUB_TYPE;
		break;

	    // Pending text is sent before GOT_PROMPT, so the listener has the prompt text first.
	    case GA:
		at_prompt = true;
		parseState = S_NORMAL;
		fireTextEvent(TEXT_READ);
		fireTelnetEvent(GOT_PROMPT);
		break;

	    case WILL:
	    case WONT:
	    case DO:
	    case DONT:
		parseTelnetNeg = b;
		parseState = S_TELNET_NEG;
		break;

	    default:
		parseState = S_NORMAL;
	    }
	    break;

	case S_TELNET_NEG: // we received IAC <neg>
	    switch (parseTelnetNeg)
	    {
	    // Every option but GMCP is refused: DO X is answered WONT X and WILL X is answered DONT X;
	    // WONT and DONT get no reply.
	    case DO:
	    case WILL:
		if ( b != TELOPT_GMCP )
		    write_telnet((parseTelnetNeg==DO?WONT:DONT), b);
		break;

	    case WONT:
	    case DONT:
		break;
	    }

	    parseState = S_NORMAL;
	    break;

	case S_TSUB_TYPE:
	    switch( b )
	    {
	    case TELOPT_GMCP:
		parseState = S_GMCP_MSG;
		// Earlier text was already sent when IAC arrived, so the buffer now holds only the GMCP
		// body.
		textBuf.setLength(0);
		break;

	    default:
		parseState = S_TSUB_SKIP; // we don't know what it is; skip it
		break;
	    }
	    break;

	case S_TSUB_SKIP:
	    switch(b)
	    {
	    case IAC:
		parseState = S_TSUB_SKIP_IAC;
		break;

	    // SE alone does not end the block; only IAC SE does.
	    case SE:
		break;
	    }
	    break;

	case S_TSUB_SKIP_IAC: // got IAC in sub-command block
	    switch(b)
	    {
	    case SE:
		parseState = S_NORMAL;
		break;

	    default:
		parseState = S_TSUB_SKIP; // not the end of the block; keep skipping
		break;
	    }
	    break;

	case S_GMCP_MSG:
	    switch( b )
	    {
	    case IAC:
		parseState = S_GMCP_IAC;
		break;

	    default:
		textBuf.append((char)b);
	    }
	    break;

	case S_GMCP_IAC:
	    if ( b == SE )
	    {
		parseState = S_NORMAL;
		fireTextEvent(GMCP_MESSAGE);
	    }
	    else
	    {
		textBuf.append('\uFFFF');
		textBuf.append((char)b);
		parseState = S_GMCP_MSG;
	    }
	    break;

	default:    // S_NORMAL and all else
	    // A prompt stays current only until new output arrives.
	    if ( b != IAC )
		at_prompt = false;
	    switch ( b )
	    {
	    case IAC:
		fireTextEvent(TEXT_READ);
		parseState = S_TELNET_IAC;
		break;

	    case ESCAPE:
		fireTextEvent(TEXT_READ);
		parseState = S_ESCAPE;
		break;

	    case 10:
		fireTextEvent(TEXT_READ);
		fireTelnetEvent(NEW_LINE);
		break;

	    // Backspace can erase only text not yet sent in an event.
	    case 8:
		if ( textBuf.length() > 0 )
		    textBuf.setLength(textBuf.length()-1);
		break;

	    // CR is ignored; LF alone ends a line.
	    case 13:
		break;

	    default:
		// Bytes of 128 and above are negative as a Java byte and fail the first test, so only
		// printable ASCII is kept.
		if ( b >= 32 && b < 128 )
		    textBuf.append((char)b);
	    }
	}

	// In plain text each printable byte is reported as its own TEXT_READ event.
	if ( parseState == S_NORMAL )
	    fireTextEvent(TEXT_READ);
	
	// Sends any negotiation reply written by write_telnet during this byte.
	synchronized( sync )
	{
	    outstream.flush();
	}
    }
}
