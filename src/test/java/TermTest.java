import static org.junit.Assert.assertEquals;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;

public class TermTest {

  static void type(Term term, String line) {
    JTextField field = BrowserStub.find(term, JTextField.class).get(0);
    field.setText(line);
    field.postActionEvent();
  }

  @Test public void commandsAndButtonsReachTheSwitcherAndItsRepliesAreShown() throws Exception {
    int port = BrowserStub.freePort();
    Process device = BrowserStub.startDevice(port);
    try {
      Term term = BrowserStub.start(new Term(), port, "/", null);
      // The tests rely on button order: index 4 sends "ISEL -i 5", and each click on index 8 flips
      // the OTPM mode from 1 to 0.
      Component[] buttons = term.buttonPanel.getComponents();

      type(term, "VER");
      assertEquals("> VER\nVER\nOK\n", term.ta.getText());

      term.clear.doClick();
      assertEquals("", term.ta.getText());

      ((JButton) buttons[4]).doClick();
      ((JButton) buttons[8]).doClick();
      ((JButton) buttons[8]).doClick();
      assertEquals("> ISEL -i 5\nISEL -i 5\nOK\n"
          + "> OTPM -o 1 -m 1\nOTPM -o 1 -m 1\nOK\n"
          + "> OTPM -o 1 -m 0\nOTPM -o 1 -m 0\nOK\n", term.ta.getText());
    } finally {
      // Destroyed in finally so that a failed assertion still stops the child process.
      device.destroy();
    }
  }

  @Test public void withNothingListeningAnErrorIsShownAndBangClsClearsWithoutTheSwitcher() throws Exception {
    Term term = BrowserStub.start(new Term(), BrowserStub.freePort(), "/", null);
    type(term, "VER");
    assertEquals("Error: Can't connect to ACS-2048 at localhost\n", term.ta.getText());
    type(term, "!cls");
    assertEquals("", term.ta.getText());
  }
}
