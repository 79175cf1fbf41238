/*
 * Builds an applet command console in which typed commands, or commands produced by nine image
 * buttons, are sent to the applet's code-base host, and the replies are shown in a read-only text
 * area. The button listener turns each click into command text and posts it through the command
 * field, so every command goes through the field's listener. That listener either clears the
 * output locally or sends the command as an HTTP/1.0 POST over a raw socket. The listener reads
 * the `clear`, `buttonPanel` and `testpat` fields, which `init` assigns before any button exists.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Term extends JApplet {

  Container contentPane;
  JTextArea ta = null;
  JPanel buttonPanel = null;
  /**
   * Records whether the last test-pattern command used mode 1, so the ninth button alternates
   * between modes.
   */
  boolean testpat = false;
  JButton clear = null;

  public void start() {
  }

  public void stop() {
  }

  public void destroy() {
  }

  public void init() {

    contentPane = getContentPane();
    final JTextField tf = new JTextField();
    tf.setFont(new Font("Monospaced", Font.PLAIN, 22));

    // Buttons set the field text and call `postActionEvent`, so their commands are echoed, sent
    // and cleared exactly like typed ones.
    ActionListener buttonListener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
 
        int i = 0;
        if (event.getSource() == clear) { 
          
          // The field listener matches this case-insensitively and clears the output without
          // contacting the server.
          tf.setText("!CLS");
          tf.postActionEvent();
        }
        else {
          
          // The position in `buttonPanel` follows the order of the `add` calls. For example, the
          // third button is found at index 2 and sends "ISEL -i 3", while index 8 is the
          // test-pattern button.
          Component arr[] = buttonPanel.getComponents(); 
          while (i < 9) {

            if (event.getSource() != arr[i])
              i++;
            else 
              break;
          }

          if ((i >= 0) && (i  < 8)) {
            i++;
            tf.setText("ISEL -i " + i);
            tf.postActionEvent();
          }
          else if (i == 8) {
            // The first press sends mode 1 and sets the flag, and the next press sends mode 0.
            if (testpat) {
              tf.setText("OTPM -o 1 -m 0");
              testpat = false;
            }
            else {
              tf.setText("OTPM -o 1 -m 1");
              testpat = true;
            }
            tf.postActionEvent();
          }
        }
      }
    };
    Insets inset = new Insets(1,1,1,1);
 
    ta = new JTextArea();
    ta.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
    ta.setEditable(false);
    ta.setBackground(Color.black);
    ta.setForeground(Color.green);
    ta.setLineWrap(true);
    ta.setFont(new Font("Monospaced", Font.PLAIN, 16));
    JPanel wp = new JPanel(new BorderLayout());
    // The vertical scrollbar is always shown and the horizontal one never, so long output lines
    // rely on the line wrap set above.
    wp.add(new JScrollPane(ta, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

    JPanel in = new JPanel(new BorderLayout());
    in.add(tf, BorderLayout.CENTER);

    clear = new JButton("Clear");
    in.add(clear, BorderLayout.EAST);
    clear.addActionListener(buttonListener);
  
    Label LCmd = new Label("Command:");
    LCmd.setFont(new Font("Monospaced", Font.PLAIN, 16));
    in.add(LCmd, BorderLayout.WEST);
    wp.add(in, BorderLayout.SOUTH);
    // Shows the code-base host, which is the same host that commands are later sent to.
    wp.add(new Label("ACS-2048 Command Shell : "+getCodeBase().getHost()),BorderLayout.NORTH); 
    wp.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
    wp.setBackground(Color.blue);
    wp.setForeground(Color.white);
   
    JPanel cp = new JPanel(new BorderLayout());
    buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderFactory.createEtchedBorder());

    // Icons are looked up relative to this class through `getResource`, and each button is added
    // in the order the listener's index mapping expects.
    ImageIcon btn = new ImageIcon(getClass().getResource("button_1.gif"));
    JButton b1 = new JButton(btn);
    b1.addActionListener(buttonListener);
    b1.setMargin(inset);
    buttonPanel.add(b1);

    ImageIcon btn_2 = new ImageIcon(getClass().getResource("button_2.gif")); 
    JButton b2 = new JButton(btn_2);
    b2.addActionListener(buttonListener);
    b2.setMargin(inset);
    buttonPanel.add(b2);


    ImageIcon btn_3 = new ImageIcon(getClass().getResource("button_3.gif"));
    JButton b3 = new JButton(btn_3);
    b3.addActionListener(buttonListener);
    b3.setMargin(inset);
    buttonPanel.add(b3);


    ImageIcon btn_4 = new ImageIcon(getClass().getResource("button_4.gif"));
    JButton b4 = new JButton(btn_4);
    b4.addActionListener(buttonListener);
    b4.setMargin(inset);
    buttonPanel.add(b4);

    ImageIcon btn_5 = new ImageIcon(getClass().getResource("button_5.gif"));
    JButton b5 = new JButton(btn_5);
    b5.addActionListener(buttonListener);
    b5.setMargin(inset);
    buttonPanel.add(b5);

    ImageIcon btn_6 = new ImageIcon(getClass().getResource("button_6.gif"));
    JButton b6 = new JButton(btn_6);
    b6.addActionListener(buttonListener);
    b6.setMargin(inset);
    buttonPanel.add(b6);


    ImageIcon btn_7 = new ImageIcon(getClass().getResource("button_7.gif"));
    JButton b7 = new JButton(btn_7);
    b7.addActionListener(buttonListener);
    b7.setMargin(inset);
    buttonPanel.add(b7);

    ImageIcon btn_8 = new ImageIcon(getClass().getResource("button_8.gif"));
    JButton b8 = new JButton(btn_8);
    b8.addActionListener(buttonListener);
    b8.setMargin(inset);
    buttonPanel.add(b8);

    ImageIcon btn_9 = new ImageIcon(getClass().getResource("button_test_pat.gif"));
    JButton b9 = new JButton(btn_9);
    b9.addActionListener(buttonListener);
    b9.setMargin(inset);
    buttonPanel.add(b9);


    cp.add(wp, BorderLayout.CENTER);
    cp.add(buttonPanel, BorderLayout.SOUTH);
    contentPane.add(cp);

    
    // The action command is the field's text, so empty input sends nothing but still resets the
    // field below.
    tf.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equalsIgnoreCase("!cls")) {
           ta.setText("");
           tf.requestFocus();
        }
        else if (cmd.length() > 0) {
          Socket m_socket = null;
          try {
            // Keeps the document path up to "cgi-bin". For example, "/app/cgi-bin/page" gives
            // "/app/", so the request goes to "/app/cgi-bin/interface". A path without "cgi-bin"
            // falls back to "/".
            String path = getDocumentBase().getPath();
            
            int cgibinIndex = path.indexOf("cgi-bin");
            String cgibin = null;
            if (cgibinIndex >= 0)
              cgibin = path.substring(0, cgibinIndex);
            if (cgibin == null)
              cgibin = "/";
            
            // `URL.getPort` returns -1 when no port is written in the URL, hence the fallback to
            // 80.
            int port = getCodeBase().getPort();
            if (port < 1)
              port = 80;
            m_socket = new Socket(getCodeBase().getHost(),port);
            BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
            OutputStream out = m_socket.getOutputStream();
            PrintWriter m_http_out = new PrintWriter(out);
            ta.append("> "+cmd+"\n");
            // The length counts the command plus the trailing CRLF. For example, "ISEL -i 3" has 9
            // characters, so 11 is sent.
            m_http_out.write("POST "+cgibin+"cgi-bin/interface HTTP/1.0\r\n"+
            "Content-type: text/plain\r\n"+
            "Content-length: " + (cmd.length() + 2) + "\r\n"+
            "Connection: keep-alive\r\n"+
            "\r\n"+cmd+"\r\n");
            m_http_out.flush();
            String txt;
            // skip the HTTP response headers
            do {
              // Stops at the blank line that ends the headers, or at end of stream.
              txt = in.readLine();
            } while (txt != null && txt.trim().length() != 0);
            // Moving the caret to the end keeps the newest output in view.
            ta.setCaretPosition(ta.getDocument().getLength());
            
            // Reads the body line by line until the server closes the stream.
            while (true) {
              if ((txt = in.readLine()) != null)
                ta.append(txt+"\n");
              else
                break;
            }
            
            m_http_out.close();
            in.close();
          }
          catch (IOException iox) {

            // Any I/O failure, including one that happens partway through reading, is reported the
            // same way.
            ta.append("Error: Can't connect to ACS-2048 at " +getCodeBase().getHost()+"\n");
          }
          finally {
            // The socket is closed on both success and failure.
            try { if (m_socket != null) m_socket.close(); } catch (IOException iox) {}
          }
        }
        // Runs for every command, so focus returns to the field after button clicks too.
        tf.setText("");
        tf.requestFocus();
      }
    });
  } 
}
