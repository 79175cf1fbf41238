/*
 * Renders a device front panel as an applet and drives it over HTTP. init loads LED images for
 * each button and state, builds the buttons, a four-row text display and one shared listener, then
 * clicks ESC once to fetch the first state. Each press maps its button to a two-character command,
 * posts it to cgi-bin/interface on the code-base host, and checks the reply's status line for 200.
 * The reply body is uudecoded line by line into one byte buffer. doLEDs reads that buffer from
 * index 2 to set button images or colours, and doDisplay reads it from index 16 to fill the text
 * area.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class Panel extends JApplet {

/**
 * @see java.awt.Container#isManagingFocus()
 */
public boolean isManagingFocus() {
    return true;
}	
	/**
	 * Indexes into buttons and icons; BUTTON_1 to BUTTON_8 are sent as the commands "!1" to "!8".
	 */
	static final int BUTTON_1 = 0;
	static final int BUTTON_2 = 1;
	static final int BUTTON_3 = 2;
	static final int BUTTON_4 = 3;
	static final int BUTTON_5 = 4;
	static final int BUTTON_6 = 5;
	static final int BUTTON_7 = 6;
	static final int BUTTON_8 = 7;
	/**
	 * Equal to BUTTON_8, so it addresses the same slot in buttons and icons.
	 */
	static final int BUTTON_OPTION = 7;
	/**
	 * BUTTON_TEST_PAT and BUTTON_SDI share slot 8. init fills it with the test-pattern button when
	 * ModelIsRedHorse is false and with the SDI button when it is true.
	 */
	static final int BUTTON_TEST_PAT = 8;
	static final int BUTTON_SDI = 8;
	static final int BUTTON_SEL = 9;
	static final int BUTTON_ESC = 10;
	static final int BUTTON_LOGO = 11;
	static final int BUTTON_FRZ = 12;
	static final int BUTTON_BLK = 13;
	static final int BUTTON_KEY = 14;
	static final int BUTTON_TAKE = 15;
	static final int BUTTON_UP = 16;
	static final int BUTTON_DOWN = 17;
		
	/**
	 * Two-bit LED states as doLEDs reads them from the status bytes for image models; they also
	 * index the second dimension of icons.
	 */
	static final int LED_OFF = 0;
	static final int LED_ON = 1;
	static final int LED_BLINK_SLOW = 2;
	static final int LED_BLINK_FAST = 3;
    public static final long serialVersionUID = 1L;

	/**
	 * The lifecycle hooks do nothing; setup happens in init and network traffic happens only when
	 * a button fires the listener.
	 */
	public void start() { }
	public void stop() { }
	public void destroy() { }
	/**
	 * True only when the latest request got a 200 status line; false before any request and after
	 * any IOException.
	 */
	public boolean isConnected() {return connected;}

	/**
	 * Index 0 is the normal cursor and index 1 the wait cursor shown while a request is in
	 * progress.
	 */
	private Cursor [] cursor = {
		Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR),
		Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)};
	/**
	 * While this is null, init gives the display a 22-point monospaced font.
	 */
	private Font dmf24 = null;	
	/**
	 * Created in init after the listener is built; the listener only touches it when a press
	 * fires, and doDisplay replaces its whole text on each good reply.
	 */
	private JTextArea ta;
	private JPanel buttonPanelInputs = null;
	private JPanel buttonPanelRight = null;
	/**
	 * Created only when ModelIsRedHorse is true; otherwise it stays null and is never added to the
	 * layout.
	 */
	private JPanel buttonPanelEffects = null;
	private JPanel buttonPanelLower = null;
	/**
	 * Indexed by the BUTTON_ constants. Slots for buttons the current model lacks stay null, and
	 * both the listener's source search and doLEDs work with that.
	 */
	private JButton buttons[] = new JButton[19];
	
	/**
	 * Display name shown in the text area and in the connection error message.
	 */
	private String Model = null;
	/**
	 * Image per button and LED state, indexed [BUTTON_][LED_]; entries a model never loads stay
	 * null.
	 */
	private ImageIcon icons[][] = new ImageIcon[19][4];
	/**
	 * Outcome of the latest request, reported by isConnected.
	 */
	boolean connected = false;
	/**
	 * Set when a header line carries status 200; the body loop decodes lines only while it is
	 * true.
	 */
	boolean StatusIsGood;
	/**
	 * Decided once in init: selects the image set, which buttons are built, the command table, and
	 * whether doLEDs swaps images or paints backgrounds.
	 */
	boolean ModelIsRedHorse = true;

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        public void init() {

		// A missing parameter gives the default name with LED images, and the two recognised
		// values switch to the colour variant. Any other value is kept verbatim, with
		// ModelIsRedHorse left at its initial true.
		Model = getParameter("model");

		if(Model==null){
			Model="DCS-100";
			ModelIsRedHorse = true;
		} else if (Model.equalsIgnoreCase("compassplus")) {
			Model="Compass Plus";
			ModelIsRedHorse = false;
		} else if (Model.equalsIgnoreCase("acs-2048")) {
			Model="ACS-2048";
			ModelIsRedHorse = false;
		} // endif


		// The GIF paths below resolve relative to this class's package, so the GIFs directory must
		// sit beside the class.
		Class clazz = getClass();

		// When ModelIsRedHorse is false, the on and off entries both get the plain button image,
		// because that variant shows LED state as a background colour. The blink images for
		// buttons 1 to 8 are loaded for both variants.
		icons[BUTTON_1][LED_ON] = new ImageIcon(clazz.getResource(
				(ModelIsRedHorse)?"GIFs/1_on.gif": "GIFs/button_1.gif"));
		icons[BUTTON_1][LED_OFF] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/1_off.gif" : "GIFs/button_1.gif"));
		icons[BUTTON_1][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource( "GIFs/1_slow.gif" ));
		icons[BUTTON_1][LED_BLINK_FAST] = new ImageIcon(clazz.getResource( "GIFs/1_fast.gif" ));

		icons[BUTTON_2][LED_ON] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/2_on.gif" : "GIFs/button_2.gif"));
		icons[BUTTON_2][LED_OFF] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/2_off.gif" : "GIFs/button_2.gif"));
		icons[BUTTON_2][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource( "GIFs/2_slow.gif"));
		icons[BUTTON_2][LED_BLINK_FAST] = new ImageIcon(clazz.getResource( "GIFs/2_fast.gif"));

		icons[BUTTON_3][LED_ON] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/3_on.gif" : "GIFs/button_3.gif"));
		icons[BUTTON_3][LED_OFF] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/3_off.gif" : "GIFs/button_3.gif"));
		icons[BUTTON_3][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource( "GIFs/3_slow.gif"));
		icons[BUTTON_3][LED_BLINK_FAST] = new ImageIcon(clazz.getResource( "GIFs/3_fast.gif"));

		icons[BUTTON_4][LED_ON] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/4_on.gif":"GIFs/button_4.gif"));
		icons[BUTTON_4][LED_OFF] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/4_off.gif":"GIFs/button_4.gif"));
		icons[BUTTON_4][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource( "GIFs/4_slow.gif"));
		icons[BUTTON_4][LED_BLINK_FAST] = new ImageIcon(clazz.getResource( "GIFs/4_fast.gif"));

		icons[BUTTON_5][LED_ON] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/5_on.gif": "GIFs/button_5.gif"));
		icons[BUTTON_5][LED_OFF] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/5_off.gif": "GIFs/button_5.gif"));
		icons[BUTTON_5][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource( "GIFs/5_slow.gif"));
		icons[BUTTON_5][LED_BLINK_FAST] = new ImageIcon(clazz.getResource( "GIFs/5_fast.gif"));

		icons[BUTTON_6][LED_ON] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/6_on.gif": "GIFs/button_6.gif"));
		icons[BUTTON_6][LED_OFF] = new ImageIcon(clazz.getResource( (ModelIsRedHorse) ? "GIFs/6_off.gif":"GIFs/button_6.gif"));
		icons[BUTTON_6][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource( "GIFs/6_slow.gif"));
		icons[BUTTON_6][LED_BLINK_FAST] = new ImageIcon(clazz.getResource( "GIFs/6_fast.gif"));

		icons[BUTTON_7][LED_ON] = new ImageIcon(clazz.getResource((ModelIsRedHorse) ? "GIFs/7_on.gif": "GIFs/button_7.gif"));
		icons[BUTTON_7][LED_OFF] = new ImageIcon(clazz.getResource((ModelIsRedHorse) ? "GIFs/7_off.gif": "GIFs/button_7.gif"));
		icons[BUTTON_7][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource( "GIFs/7_slow.gif"));
		icons[BUTTON_7][LED_BLINK_FAST] = new ImageIcon(clazz.getResource( "GIFs/7_fast.gif"));

		icons[BUTTON_8][LED_ON] = new ImageIcon(clazz.getResource((ModelIsRedHorse) ? "GIFs/8_on.gif": "GIFs/button_8.gif"));
		icons[BUTTON_8][LED_OFF] = new ImageIcon(clazz.getResource((ModelIsRedHorse) ? "GIFs/8_off.gif": "GIFs/button_8.gif"));
		icons[BUTTON_8][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource( "GIFs/8_slow.gif"));
		icons[BUTTON_8][LED_BLINK_FAST] = new ImageIcon(clazz.getResource( "GIFs/8_fast.gif"));

		// ESC, SEL, UP and DOWN have only on and off images, and their three non-on states share
		// one off image. doLEDs never changes these four buttons, so only the off image is ever
		// shown.
		icons[BUTTON_ESC][LED_ON] = new ImageIcon(clazz.getResource("GIFs/ESC_on.gif"));
		icons[BUTTON_ESC][LED_BLINK_SLOW] = icons[BUTTON_ESC][LED_BLINK_FAST] = icons[BUTTON_ESC][LED_OFF] =
			new ImageIcon(clazz.getResource("GIFs/ESC_off.gif"));

		icons[BUTTON_SEL][LED_ON] = new ImageIcon(clazz.getResource("GIFs/SEL_on.gif"));
		icons[BUTTON_SEL][LED_BLINK_SLOW] = icons[BUTTON_SEL][LED_BLINK_FAST] = icons[BUTTON_SEL][LED_OFF] =
			new ImageIcon(clazz.getResource("GIFs/SEL_off.gif"));

		icons[BUTTON_UP][LED_ON] = new ImageIcon(clazz.getResource("GIFs/UP_on.gif"));
		icons[BUTTON_UP][LED_BLINK_SLOW] = icons[BUTTON_UP][LED_BLINK_FAST] = icons[BUTTON_UP][LED_OFF] = 
			new ImageIcon(clazz.getResource("GIFs/UP_off.gif"));
		
		icons[BUTTON_DOWN][LED_ON] = new ImageIcon(clazz.getResource("GIFs/DOWN_on.gif"));
		icons[BUTTON_DOWN][LED_BLINK_SLOW] = icons[BUTTON_DOWN][LED_BLINK_FAST] = icons[BUTTON_DOWN][LED_OFF] = 
			new ImageIcon(clazz.getResource("GIFs/DOWN_off.gif"));

		//  ONLY FOR RED HORSES

		if(ModelIsRedHorse){
			// SDI uses slot 8, the same slot as the test-pattern button, so only one of the two is
			// loaded.
			icons[BUTTON_SDI][LED_OFF] = new ImageIcon(clazz.getResource("GIFs/SDI_off.gif"));
			icons[BUTTON_SDI][LED_ON] = new ImageIcon(clazz.getResource("GIFs/SDI_on.gif"));
			icons[BUTTON_SDI][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource("GIFs/SDI_slow.gif"));
			icons[BUTTON_SDI][LED_BLINK_FAST] = new ImageIcon(clazz.getResource("GIFs/SDI_fast.gif"));

			icons[BUTTON_LOGO][LED_OFF] = new ImageIcon(clazz.getResource("GIFs/LOGO_off.gif"));
			icons[BUTTON_LOGO][LED_ON] = new ImageIcon(clazz.getResource("GIFs/LOGO_on.gif"));
			icons[BUTTON_LOGO][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource("GIFs/LOGO_slow.gif"));
			icons[BUTTON_LOGO][LED_BLINK_FAST] = new ImageIcon(clazz.getResource("GIFs/LOGO_fast.gif"));

			// FRZ has no blink images; its slow and fast states reuse the off image.
			icons[BUTTON_FRZ][LED_BLINK_SLOW] = icons[BUTTON_FRZ][LED_BLINK_FAST] = icons[BUTTON_FRZ][LED_OFF] =
				new ImageIcon(clazz.getResource("GIFs/FRZ_off.gif"));
			icons[BUTTON_FRZ][LED_ON] = new ImageIcon(clazz.getResource("GIFs/FRZ_on.gif"));

			icons[BUTTON_KEY][LED_OFF] = new ImageIcon(clazz.getResource("GIFs/KEY_off.gif"));
			icons[BUTTON_KEY][LED_ON] = new ImageIcon(clazz.getResource("GIFs/KEY_on.gif"));
			icons[BUTTON_KEY][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource("GIFs/KEY_slow.gif"));
			icons[BUTTON_KEY][LED_BLINK_FAST] = new ImageIcon(clazz.getResource("GIFs/KEY_fast.gif"));

			// TAKE loads only on and off images, so its two blink entries stay null.
			icons[BUTTON_TAKE][LED_OFF] = new ImageIcon(clazz.getResource("GIFs/TAKE_off.gif"));
			icons[BUTTON_TAKE][LED_ON] = new ImageIcon(clazz.getResource("GIFs/TAKE_on.gif"));

			icons[BUTTON_BLK][LED_OFF] = new ImageIcon(clazz.getResource("GIFs/BLK_off.gif"));
			icons[BUTTON_BLK][LED_ON] = new ImageIcon(clazz.getResource("GIFs/BLK_on.gif"));
			icons[BUTTON_BLK][LED_BLINK_SLOW] = new ImageIcon(clazz.getResource("GIFs/BLK_slow.gif"));
			icons[BUTTON_BLK][LED_BLINK_FAST] = new ImageIcon(clazz.getResource("GIFs/BLK_fast.gif"));
		} else { // not red horse
			// Only the non-on entries of the test-pattern slot are filled, and the off image
			// serves as its face. Its on entry stays null, and its LED state is shown through the
			// background colour.
			icons[BUTTON_TEST_PAT][LED_BLINK_SLOW] = icons[BUTTON_TEST_PAT][LED_BLINK_FAST] = icons[BUTTON_TEST_PAT][LED_OFF] =
				new ImageIcon(clazz.getResource("GIFs/button_test_pat.gif"));
		}
		
		// One listener serves every button and runs the whole exchange inside actionPerformed, so
		// a press returns only after the reply is read or the connection fails.
		ActionListener listener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Declared outside the try so the finally block can close it on every path.
					Socket socket = null;
					try {
						// local declarations
						int TotalBytes = 0;
						int CheckSum = 0;
						// Decoded body bytes accumulate here across lines: doDisplay reads indexes
						// 16 to 108, and doLEDs reads from index 2, one byte per four buttons.
						// BuffRead receives one decoded line at a time.
						byte [] TotalBytesRead = new byte[128];
						byte [] BuffRead = new byte[80];
					
						int b;
						int port;
						String command;
						String s = "";
						int rlength;
					
						String basePath = null;
						// The request path reuses whatever precedes cgi-bin in the page's path.
						// For a page at /a/cgi-bin/page, basePath becomes /a/; a path without
						// cgi-bin, or a null path, gives /.
						String document = Panel.this.getDocumentBase().getPath();
						if(document != null){
							int index = document.indexOf("cgi-bin");
							if(index >= 0)
								basePath = document.substring(0, index);
						}//endif
						if(basePath == null)
							basePath = "/";


						// which button did we push

						for(b=0;b<buttons.length;b++){
							if(e.getSource()==buttons[b])
								break;
						}//endfor
						
						// After the identity search, b equals buttons.length only when the source
						// matched no slot, and then "!R" is sent.
						if(b<buttons.length){
							// Each command is an exclamation mark plus one character, and any slot
							// without a case sends "!R". Slot 8 sends "!I" here as SDI, but "!9"
							// in the other table as the test pattern.
							if(ModelIsRedHorse){
								switch(b){
									case BUTTON_1: command = "!1"; break;
									case BUTTON_2: command = "!2"; break;
									case BUTTON_3: command = "!3"; break;
									case BUTTON_4: command = "!4"; break;
									case BUTTON_5: command = "!5"; break;
									case BUTTON_6: command = "!6"; break;
									case BUTTON_7: command = "!7"; break;
									case BUTTON_8: command = "!8"; break;
									case BUTTON_SDI: command = "!I"; break;
									case BUTTON_SEL: command = "!S"; break;
									case BUTTON_ESC: command = "!E"; break;
									case BUTTON_LOGO: command = "!L"; break;
									case BUTTON_FRZ: command = "!F"; break;
									case BUTTON_BLK: command = "!B"; break;
									case BUTTON_KEY: command = "!K"; break;
									case BUTTON_TAKE: command = "!T"; break;
									case BUTTON_UP: command = "!U"; break;
									case BUTTON_DOWN: command = "!D"; break;
									default: command = "!R"; break;
								}//endSwitch
							}	
							else {
								switch(b){
									case BUTTON_1: command = "!1"; break;
									case BUTTON_2: command = "!2"; break;
									case BUTTON_3: command = "!3"; break;
									case BUTTON_4: command = "!4"; break;
									case BUTTON_5: command = "!5"; break;
									case BUTTON_6: command = "!6"; break;
									case BUTTON_7: command = "!7"; break;
									case BUTTON_8: command = "!8"; break;
									case BUTTON_TEST_PAT: command = "!9"; break;
									case BUTTON_SEL: command = "!S"; break;
									case BUTTON_ESC: command = "!E"; break;
									case BUTTON_UP: command = "!U"; break;
									case BUTTON_DOWN: command = "!D"; break;
									default: command = "!R"; break;
								}//endSwitch
							}
						}else {
							command = "!R";
						}//endif

						// change cursor to hourglass

						setCursor(cursor[1]);

						// getPort returns -1 when the code-base URL names no port, so anything
						// below 1 falls back to the HTTP default of 80.
						port = getCodeBase().getPort();
						if(port<1)
							port=80;
							
						// The request always goes to the host and port of the applet's code base.
						socket=new Socket(getCodeBase().getHost(),port);

						BufferedReader in = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));
									
						OutputStream out = socket.getOutputStream();

						PrintWriter writer = new PrintWriter(out);
									
						// Builds a raw HTTP/1.0 POST. Content-length adds 2 for the trailing CRLF,
						// so "!S" is sent with a length of 4. Connection: close asks the server to
						// end the stream after the body, which lets the read loops stop on a null
						// line.
						String t = "POST " + basePath + "cgi-bin/interface HTTP/1.0\r\n" +
							"Content-type: text/plain\r\n" + 
							"Content-length: " + (2+command.length()) + "\r\n" +
							"Connection: close\r\n" + 
							"\r\n" +
							command +
							"\r\n";

			
						// PrintWriter buffers its output, so without flush the request would not
						// reach the socket before the reads block.
						writer.write(t);
						writer.flush();
			
						// Cleared before each reply so an earlier 200 never carries over.
						StatusIsGood = false;
									
						// Reads header lines until the blank line that ends them or until the
						// stream ends.
						while(true){

							String line = in.readLine();

							if(line == null || 
								line.trim().length() == 0)
							break;

							if(line.toUpperCase().startsWith("HTTP/1")){

								// Characters 9 to 11 of a status line such as "HTTP/1.0 200 OK"
								// are the three-digit code, here "200".
								String statusCode = line.substring(9,12);

								if(statusCode==null)
									continue;

								if(statusCode.equals("200")){
									StatusIsGood = true;
								} else {
									// Show the HTTP status line and the server it came from
									s = line + "\n" + getCodeBase().getHost() + ":" +  port;
									ta.setLineWrap(true);
									ta.setText(s);
									ta.setLineWrap(false);
								}// endif
							}// endif
						}// endwhile

						// Headers done. Read the uuencoded body
									
						ta.setCaretPosition(0);
									
						// Each body line is one uuencoded line. Reading stops at a blank line, at
						// end of stream, or at a line whose length character decodes below 1. When
						// the status was not 200, lines are read but skipped.
						while(true){

							String line = in.readLine();

							if(line == null ||
								line.trim().length() == 0)
								break;

							if(StatusIsGood == false)
								continue;

							// The returned count is how many of BuffRead's bytes are appended; a
							// count of 0 ends the body.
							if((rlength  = uudecodeLine(line, BuffRead))<1)
								break;

							for(b=0;b<rlength;b++){

								// Read data into pseudo-buffer
								TotalBytesRead[TotalBytes++] = BuffRead[b];
								CheckSum+=BuffRead[b];
							}//endfor
						}//endwhile

						// Make sure we succeeded
						connected = StatusIsGood;
						// Only a 200 reply updates the panel: LEDs first, then the text rows from
						// the same buffer. After any other status, the display keeps the status
						// line written above.
						if(StatusIsGood){
							// Light up LEDs
							doLEDs(TotalBytesRead);
							// Redraw output
							doDisplay(ta, TotalBytesRead);
						}//endif
									
						// The finally block still closes the socket if an exception skips these
						// closes.
						writer.close();
						in.close();
					} catch (IOException ex){
						// Any I/O failure while connecting, writing or reading lands here. The
						// message is appended to the display rather than replacing it.
						connected = false;
						ta.append("Error: Can't connect to " + Model.toUpperCase()
							+ " at " + getCodeBase().getHost() + "\n");
					} finally {
						// Restores the normal cursor after success and failure alike.
						setCursor(cursor[0]);
						try { if(socket != null) socket.close(); } catch (IOException ex) {}
					}//endtry
				}//endBody
			};
	
		// One pixel above and below and two at each side of every button's image.
		Insets inset = new Insets(1,2,1,2);
		
		setCursor(cursor[0]);

		// This creates the button panels.

		buttonPanelInputs = new JPanel();
		// Holds the eight numbered buttons, followed by either the test-pattern button or SDI and
		// LOGO, depending on ModelIsRedHorse.
		buttonPanelInputs.setBorder(BorderFactory.createEtchedBorder());
		JButton b = new JButton(icons[BUTTON_1][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelInputs.add(b);
		// Storing each button in its slot lets the listener map a press back to a command and lets
		// doLEDs find the button.
		buttons[BUTTON_1] = b;

		b = new JButton(icons[BUTTON_2][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelInputs.add(b);
		buttons[BUTTON_2] = b;
			
		b = new JButton(icons[BUTTON_3][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelInputs.add(b);
		buttons[BUTTON_3] = b;
			
		b = new JButton(icons[BUTTON_4][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelInputs.add(b);
		buttons[BUTTON_4] = b;
			
		b = new JButton(icons[BUTTON_5][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelInputs.add(b);
		buttons[BUTTON_5] = b;
			
		b = new JButton(icons[BUTTON_6][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelInputs.add(b);
		buttons[BUTTON_6] = b;
			
		b = new JButton(icons[BUTTON_7][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelInputs.add(b);
		buttons[BUTTON_7] = b;

		b = new JButton(icons[BUTTON_8][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelInputs.add(b);
		buttons[BUTTON_8] = b;

		if(!ModelIsRedHorse){
			b = new JButton(icons[BUTTON_TEST_PAT][LED_OFF]);
			b.addActionListener(listener);
			b.setMargin(inset);
			buttonPanelInputs.add(b);
			buttons[BUTTON_TEST_PAT] = b;
		}else {
			b = new JButton(icons[BUTTON_SDI][LED_OFF]);
			b.addActionListener(listener);
			b.setMargin(inset);
			buttonPanelInputs.add(b);
			buttons[BUTTON_SDI] = b;
			b = new JButton(icons[BUTTON_LOGO][LED_OFF]);
			b.addActionListener(listener);
			b.setMargin(inset);
			buttonPanelInputs.add(b);
			buttons[BUTTON_LOGO] = b;

			// The effects row holds FRZ, BLK, KEY, a spacer label and TAKE. It exists only for
			// image models and is placed below the main area.
			buttonPanelEffects = new JPanel();
			buttonPanelEffects.setBorder(BorderFactory.createEtchedBorder());

			b = new JButton(icons[BUTTON_FRZ][LED_OFF]);
			b.addActionListener(listener);
			b.setMargin(inset);
			buttonPanelEffects.add(b);
			buttons[BUTTON_FRZ] = b;

			b = new JButton(icons[BUTTON_BLK][LED_OFF]);
			b.addActionListener(listener);
			b.setMargin(inset);
			buttonPanelEffects.add(b);
			buttons[BUTTON_BLK] = b;

			b = new JButton(icons[BUTTON_KEY][LED_OFF]);
			b.addActionListener(listener);
			b.setMargin(inset);
			buttonPanelEffects.add(b);
			buttons[BUTTON_KEY] = b;

			b = new JButton(icons[BUTTON_TAKE][LED_OFF]);
			b.addActionListener(listener);
			b.setMargin(inset);
			buttonPanelEffects.add(new JLabel("   "));
			buttonPanelEffects.add(b);
			buttons[BUTTON_TAKE] = b;
			
			buttonPanelLower = new JPanel(new BorderLayout());
			buttonPanelLower.add(buttonPanelEffects, BorderLayout.CENTER);
		} //endif

		// A 2x2 grid with 10-pixel gaps fills row by row, so UP and SEL form the top row and DOWN
		// and ESC the bottom row.
		buttonPanelRight = new JPanel(new GridLayout(2,2,10,10));
		buttonPanelRight.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

		b = new JButton(icons[BUTTON_UP][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelRight.add(b);
		buttons[BUTTON_UP] = b;

		b = new JButton(icons[BUTTON_SEL][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelRight.add(b);
		buttons[BUTTON_SEL] = b;

		b = new JButton(icons[BUTTON_DOWN][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelRight.add(b);
		buttons[BUTTON_DOWN] = b;

		b = new JButton(icons[BUTTON_ESC][LED_OFF]);
		b.addActionListener(listener);
		b.setMargin(inset);
		buttonPanelRight.add(b);
		// ESC is the last button assigned to b, and the doClick near the end of init relies on
		// that.
		buttons[BUTTON_ESC] = b;

		JPanel cp = new JPanel();
		cp.setBorder(BorderFactory.createEtchedBorder());

		JPanel cp2 = new JPanel();
		cp2.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

		JPanel cp3 = new JPanel(new BorderLayout());
		JPanel cp4 = new JPanel(new BorderLayout());
		
		// Four rows of 21 columns, the same shape doDisplay writes. Until the first good reply it
		// shows the model name and a no-connection note.
		ta = new JTextArea( Model + "\n\nNo Connection",4,21);
		ta.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		ta.setEditable(false);
		ta.setBackground(Color.BLACK);
		ta.setForeground(Color.CYAN);
		ta.setLineWrap(false);
		if(dmf24 == null)
			ta.setFont(new Font("Monospaced", Font.PLAIN, 22));
		else
			ta.setFont(dmf24);
		
		// Hang them up in the frame
		cp4.add(ta, BorderLayout.WEST);
		// The display sits left of the navigation grid, with the input buttons beneath both. For
		// image models, the effects row goes below that whole block.
		cp4.add(buttonPanelRight, BorderLayout.EAST);
		cp4.add(buttonPanelInputs, BorderLayout.SOUTH);
		cp3.add(cp4, BorderLayout.CENTER);
		if(ModelIsRedHorse)
			cp3.add(buttonPanelLower, BorderLayout.SOUTH);
		cp2.add(cp3);
		cp.add(cp2,BorderLayout.CENTER);
		getContentPane().add(cp,BorderLayout.CENTER);

		
		//  Set base look & feel to GTK
		try {
			// The look and feel is set after the components exist, so updateComponentTreeUI is
			// needed to apply it to them. If the class cannot be loaded, the exception is ignored
			// and the default look stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
		} //endtry
		catch (Exception e) {}
		SwingUtilities.updateComponentTreeUI(cp);

		// Press the ESC button to get us started
		b.doClick();
			
		// By now the ESC click has run the listener synchronously and sent "!E", so the display
		// already holds the first reply or the connection error.
		setVisible(true);	 
		requestFocus();
	}//endmethod init

	
	/**
	 * Copies 21 bytes from each of offsets 16, 40, 64 and 88 and joins the rows with newlines.
	 * Zero bytes become spaces and byte 0xB8 becomes character 176. The buffer must hold at least
	 * 109 bytes.
	 */
	void doDisplay(JTextArea display, byte[] data){
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			
		int i, out_i;
		// Room for 87 characters of text, one pad character and a terminator slot.
		char [] local_buf = new char[89];
		String s;
	
		// Build all four rows in a local buffer and set the text once.
			
		display.setCaretPosition(0);
		
		out_i=0;
		i=16;
		while(i < 16+21){ // 21 chars per. row
			// Other bytes are cast straight to char; a byte above 0x7F is negative in Java, so the
			// cast yields a char from 0xFF80 upward.
			if(data[i] == 0)
				local_buf[out_i] = ' ';
			else
				if(data[i] == (byte)0xB8)
					local_buf[out_i] = (char) 176;
				else
					local_buf[out_i] = (char)data[i];
			i++;
			out_i++;
		} //endwhile
		local_buf[out_i] = '\n';
		out_i++;
	
		// Rows start 24 bytes apart, so the 3 bytes after each 21-byte row are skipped.
		i=40;
		while(i < 40+21){ // 21 chars per. row
			if(data[i] == 0)
				local_buf[out_i] = ' ';
			else
				if(data[i] == (byte)0xB8)
					local_buf[out_i] = (char) 176;
				else
					local_buf[out_i] = (char)data[i];
			i++;
			out_i++;
		} //endwhile
		local_buf[out_i] = '\n';
		out_i++;

		i=64;
		while(i < 64+21){ // 21 chars per. row
			if(data[i] == 0)
				local_buf[out_i] = ' ';
			else
				if(data[i] == (byte)0xB8)
					local_buf[out_i] = (char) 176;
				else
					local_buf[out_i] = (char)data[i];
			i++;
			out_i++;
		} //endwhile
		local_buf[out_i] = '\n';
		out_i++;

		i=88;
		while(i < 88+21){ // 21 chars per. row
			if(data[i] == 0)
				local_buf[out_i] = ' ';
			else
				if(data[i] == (byte)0xB8)
					local_buf[out_i] = (char) 176;
				else
					local_buf[out_i] = (char)data[i];
			i++;
			out_i++;
		} //endwhile

		// pad to 88 chars
		
		while(out_i < 88)
			local_buf[out_i++] = ' ';

		// After four rows and three newlines out_i is 87, so the pad loop writes one space at 87
		// and the zero lands at 88.
		local_buf[out_i] = 0;
		s = new String(local_buf);
		// Keeping the first 87 characters drops the pad and the zero, leaving four rows and three
		// newlines with no trailing newline.
		display.setText(s.substring(0,87));
	}//endmethod doDisplay()

	
	/**
	 * Starting at data[2], each status byte gives four 2-bit fields, lowest bits first, to four
	 * consecutive slots: 0 to 3 read data[2], 4 to 7 data[3], and so on up to 16 to 18 in data[6].
	 * Only slots below BUTTON_UP other than SEL and ESC change, and null slots still use up their
	 * field. For example, data[2] = 0x1B gives BUTTON_1 field 3, BUTTON_2 field 2, BUTTON_3 field
	 * 1 and BUTTON_4 field 0.
	 */
	void doLEDs(byte[] data){
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
					
		int SYS_STATUS_BYTE = 2; 
		int run = 0;
		Color yel = new Color(0xea, 0xe9, 0xcc);

		// Each status byte holds four 2-bit LED states, one per button.
		while (run < buttons.length) {
			// Image models show the field as a picture: 0 off, 1 on, 2 slow blink, 3 fast blink.
			// Other models paint the background: 0 restores the default, 1 yellow, 2 green, 3 red.
			// With 0x1B, BUTTON_1 gets the fast-blink image or red.
			if	(buttons[run] != null) {
				if (run < BUTTON_UP && !(run == BUTTON_SEL || run == BUTTON_ESC)) {
					if (ModelIsRedHorse){
						// Bits 0-1
						if((data[SYS_STATUS_BYTE] & 0x03)==LED_OFF){
							buttons[run].setIcon(icons[run][LED_OFF]);
							buttons[run].setRolloverIcon(icons[run][LED_OFF]);
							// Setting the rollover icon to the same image keeps a hovered button
							// from showing a different face. flush discards the image's cached
							// pixel data so it is rebuilt when next drawn.
							icons[run][LED_OFF].getImage().flush();
						} else
							if((data[SYS_STATUS_BYTE] & 0x03)==LED_BLINK_FAST){
								buttons[run].setIcon(icons[run][LED_BLINK_FAST]);
								buttons[run].setRolloverIcon(icons[run][LED_BLINK_FAST]);
								icons[run][LED_BLINK_FAST].getImage().flush();
							} else
								if((data[SYS_STATUS_BYTE] & 0x03)==LED_ON){
									buttons[run].setIcon(icons[run][LED_ON]);
									buttons[run].setRolloverIcon(icons[run][LED_ON]);
									icons[run][LED_ON].getImage().flush();
								} else
									if((data[SYS_STATUS_BYTE] & 0x03)==LED_BLINK_SLOW){
										buttons[run].setIcon(icons[run][LED_BLINK_SLOW]);
										buttons[run].setRolloverIcon(icons[run][LED_BLINK_SLOW]);
										icons[run][LED_BLINK_SLOW].getImage().flush();
								}
					} else {
						// Other models show the LED state as the button background
						if((data[SYS_STATUS_BYTE] & 0x03)==0){
							buttons[run].setBackground(null);
						} else
							if((data[SYS_STATUS_BYTE] & 0x03)==0x02)
								buttons[run].setBackground(Color.GREEN);
							else
								if((data[SYS_STATUS_BYTE] & 0x03)==0x01)
									buttons[run].setBackground(Color.YELLOW);
								else
									if((data[SYS_STATUS_BYTE] & 0x03)==0x03)
										buttons[run].setBackground(Color.RED);
					} //endif
				} //endif
			}// endif
			run++;
			// Each of the four steps checks the bound because buttons has 19 slots, not a multiple
			// of four, so the last byte covers only slots 16 to 18.
			if (run >= buttons.length) {
				break;
			}
			// Bits 2-3: image models shift right by two before masking. The colour branch masks in
			// place, so its compared values are the states times 4: 0x04 yellow, 0x08 green, 0x0C
			// red. With 0x1B this field is 2, giving slow blink or green.
			if	(buttons[run] != null) {
				if (run < BUTTON_UP && !(run == BUTTON_SEL || run == BUTTON_ESC)) {
					if (ModelIsRedHorse){
						// Bits 2-3
						if(((data[SYS_STATUS_BYTE]>>2) & 0x03)==LED_OFF){
							buttons[run].setIcon(icons[run][LED_OFF]);
							buttons[run].setRolloverIcon(icons[run][LED_OFF]);
							icons[run][LED_OFF].getImage().flush();
						} else
							if(((data[SYS_STATUS_BYTE]>>2) & 0x03)==LED_BLINK_FAST){
								buttons[run].setIcon(icons[run][LED_BLINK_FAST]);
								buttons[run].setRolloverIcon(icons[run][LED_BLINK_FAST]);
								icons[run][LED_BLINK_FAST].getImage().flush();
							} else
								if(((data[SYS_STATUS_BYTE]>>2) & 0x03)==LED_ON){
									buttons[run].setIcon(icons[run][LED_ON]); 
									buttons[run].setRolloverIcon(icons[run][LED_ON]);
									icons[run][LED_ON].getImage().flush();
								} else
									if(((data[SYS_STATUS_BYTE]>>2) & 0x03)==LED_BLINK_SLOW){
										buttons[run].setIcon(icons[run][LED_BLINK_SLOW]);
										buttons[run].setRolloverIcon(icons[run][LED_BLINK_SLOW]);
										icons[run][LED_BLINK_SLOW].getImage().flush();
									}
					} else {
						// Other models show the LED state as the button background
						if((data[SYS_STATUS_BYTE] & 0x0C)==0){
							buttons[run].setBackground(null);
						} else
							if((data[SYS_STATUS_BYTE] & 0x0C)==0x08)
								buttons[run].setBackground(Color.GREEN);
							else 
								if((data[SYS_STATUS_BYTE]& 0x0C)==0x04)
									buttons[run].setBackground(Color.YELLOW);
								else
									if((data[SYS_STATUS_BYTE] & 0x0C)==0x0C)
										buttons[run].setBackground(Color.RED);
					}
				}
			}// endif
			run++;
			if (run >= buttons.length) {
				break;
			}
			// Bits 4-5; the colour branch compares the masked byte against 0x10, 0x20 and 0x30.
			if	(buttons[run] != null) {
				if (run < BUTTON_UP && !(run == BUTTON_SEL || run == BUTTON_ESC)) {
						if (ModelIsRedHorse){
							// Bits 4-5
							if(((data[SYS_STATUS_BYTE]>>4) & 0x03)==LED_OFF){
								buttons[run].setIcon(icons[run][LED_OFF]);
								buttons[run].setRolloverIcon(icons[run][LED_OFF]);
								icons[run][LED_OFF].getImage().flush();
							} else
								if(((data[SYS_STATUS_BYTE]>>4) & 0x03)==LED_BLINK_FAST){
									buttons[run].setIcon(icons[run][LED_BLINK_FAST]);
									buttons[run].setRolloverIcon(icons[run][LED_BLINK_FAST]);
									icons[run][LED_BLINK_FAST].getImage().flush();
								} else
									if(((data[SYS_STATUS_BYTE]>>4) & 0x03)==LED_ON){
										buttons[run].setIcon(icons[run][LED_ON]); 
										buttons[run].setRolloverIcon(icons[run][LED_ON]);
										icons[run][LED_ON].getImage().flush();
									} else
										if(((data[SYS_STATUS_BYTE]>>4) & 0x03)==LED_BLINK_SLOW){
											buttons[run].setIcon(icons[run][LED_BLINK_SLOW]);
											buttons[run].setRolloverIcon(icons[run][LED_BLINK_SLOW]);
											icons[run][LED_BLINK_SLOW].getImage().flush();
									}
						} else {
							// Other models show the LED state as the button background
							if((data[SYS_STATUS_BYTE] & 0x30)==0){
								buttons[run].setBackground(null);
							} else
								if((data[SYS_STATUS_BYTE] & 0x30)==0x20)
									buttons[run].setBackground(Color.GREEN);
								else
									if((data[SYS_STATUS_BYTE]& 0x30)==0x10)
										buttons[run].setBackground(Color.YELLOW);
								else
									if((data[SYS_STATUS_BYTE] & 0x30)==0x30)
										buttons[run].setBackground(Color.RED);
						}
				}
			}// endif
			run++;
			if (run >= buttons.length) {
				break;
			}
			// Bits 6-7; the colour branch compares against 0x40, 0x80 and 0xC0. Masking the
			// sign-extended byte still isolates just those two bits, so a byte above 0x7F is read
			// correctly.
			if	(buttons[run] != null) {
				if (run < BUTTON_UP && !(run == BUTTON_SEL || run == BUTTON_ESC)) {
					if (ModelIsRedHorse){
						// Bits 6-7
						if(((data[SYS_STATUS_BYTE]>>6) & 0x03)==LED_OFF){
							buttons[run].setIcon(icons[run][LED_OFF]);
							buttons[run].setRolloverIcon(icons[run][LED_OFF]);
							icons[run][LED_OFF].getImage().flush();
						} else
							if(((data[SYS_STATUS_BYTE]>>6) & 0x03)==LED_BLINK_FAST){
								buttons[run].setIcon(icons[run][LED_BLINK_FAST]);
								buttons[run].setRolloverIcon(icons[run][LED_BLINK_FAST]);
								icons[run][LED_BLINK_FAST].getImage().flush();
							} else
								if(((data[SYS_STATUS_BYTE]>>6) & 0x03)==LED_ON){
									buttons[run].setIcon(icons[run][LED_ON]);
									buttons[run].setRolloverIcon(icons[run][LED_ON]);
									icons[run][LED_ON].getImage().flush();
								} else
									if(((data[SYS_STATUS_BYTE]>>6) & 0x03)==LED_BLINK_SLOW){
										buttons[run].setIcon(icons[run][LED_BLINK_SLOW]);
										buttons[run].setRolloverIcon(icons[run][LED_BLINK_SLOW]);
										icons[run][LED_BLINK_SLOW].getImage().flush();
									}
						} else {
							// Other models show the LED state as the button background
							if((data[SYS_STATUS_BYTE] & 0xC0)==0){
								buttons[run].setBackground(null);
							} else
								if((data[SYS_STATUS_BYTE] & 0xC0) == 0x80)
									buttons[run].setBackground(Color.GREEN);
								else
									if((data[SYS_STATUS_BYTE]& 0xC0)==0x40)
										buttons[run].setBackground(Color.YELLOW);
								else
									if((data[SYS_STATUS_BYTE] & 0xC0)==0xC0)
										buttons[run].setBackground(Color.RED);
						}
				}
			}// endif
			run++;
			SYS_STATUS_BYTE++; // next status byte covers the next four buttons
		} 
	}//endmethod doLEDs
	
	/**
	 * Reverses uuencoding of one character: a 6-bit value v is sent as character v + 0x20, with
	 * backquote 0x60 standing for 0. For example, '!' (0x21) gives 1 and 'M' (0x4D) gives 45.
	 */
	byte DECODE_BYTE(byte uuenc){
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			
		return (byte)((uuenc == 0x60) ? 0 : ((uuenc - 0x20) & 0xff));
	}
	
	/**
	 * Every four characters after the first become three bytes, and decoding stops once the bytes
	 * produced reach the count in the first character. So a count that is not a multiple of three
	 * still writes a whole final group of three.
	 */
	int uudecodeLine(String line, byte [] buffer){
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			
		int in_i;
		int out_i;
		int sum = 0;
		char [] local_buf = line.toCharArray();
		byte ch;

	
		out_i = 0;
		in_i = 0;
			
		// first character holds the decoded length of the line
		ch = DECODE_BYTE((byte)local_buf[in_i]);
		// A length character of space or backquote decodes to 0, and the caller then ends the
		// body.
		if (ch < 1)
			return 0;
		in_i++;
				
		int y=0;

		// The loop is left through the count check below. A line starting with 'M' declares 45
		// bytes, so it takes 15 groups of four characters.
		while (local_buf[in_i] != 0) {
			
			// First the three characters are stored as raw 6-bit values; the fourth is decoded
			// when the third byte is assembled. Each byte is finished before its neighbour is
			// shifted, because it still needs that neighbour's raw value. For the group "2&DA",
			// the values 18, 6, 36, 33 become 0x48, 0x69, 0x21.
			for (y=0;y<3;y++){
				buffer[out_i + y] = DECODE_BYTE((byte)local_buf[in_i + y]);
			}//endfor
					
			// pack four 6-bit values into three bytes
			buffer[out_i + 0] <<= 2;
			buffer[out_i + 0] |= ((buffer[out_i + 1] >> 4) & 3);
			buffer[out_i + 1] <<= 4;
			buffer[out_i + 1] |= (buffer[out_i + 2] >> 2) & 15;
			// Shifting within a byte drops all but the low two bits of the third value, which
			// become the top of the third byte.
			buffer[out_i + 2] <<= 6;
			buffer[out_i + 2] |= (DECODE_BYTE((byte)local_buf[in_i + 3]) & 63);

			out_i += 3;
			in_i += 4;
			sum += 3;
			if (sum >= ch)
				break;
		}//endwhile
		
			// Returns the declared count rather than out_i, so the caller ignores extra bytes from
			// the last group.
			return ch;


	}//endmethod uudecodeLine
	
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}// enddefinition Panel

// Local Variables:
// mode: java
// c-basic-offset: 8
// tab-width: 4
// End:
