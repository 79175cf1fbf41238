import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PanelTest {

  static int port;
  static Process device;

  /**
   * The device keeps the last command between requests, so all tests in the class share that
   * state.
   */
  @BeforeClass public static void startDevice() throws Exception {
    port = BrowserStub.freePort();
    device = BrowserStub.startDevice(port);
  }

  @AfterClass public static void stopDevice() {
    device.destroy();
  }

  static String display(Panel panel) {
    return BrowserStub.find(panel, JTextArea.class).get(0).getText();
  }

  static String row(Panel panel, int row) {
    // Trimmed, so the padding of each row to 21 characters does not matter.
    return display(panel).split("\n")[row].trim();
  }

  static String icon(JButton button) {
    String description = ((ImageIcon) button.getIcon()).getDescription();
    // Keeps what follows the last '/', e.g. "a/b/3_off.gif" gives "3_off.gif"; with no '/',
    // lastIndexOf gives -1 and the whole description comes back.
    return description.substring(description.lastIndexOf('/') + 1);
  }

  static List<String> icons(Panel panel) {
    List<String> names = new ArrayList<>();
    for (JButton button : BrowserStub.find(panel, JButton.class))
      names.add(icon(button));
    return names;
  }

  static JButton button(Panel panel, String iconName) {
    // icons and find list the buttons in the same order, so the name's index picks its button; an
    // absent name gives -1 and get throws.
    return BrowserStub.find(panel, JButton.class).get(icons(panel).indexOf(iconName));
  }

  @Test public void dcs100InputKeyShowsItsCommandAndLightsItsLed() throws Exception {
    Panel panel = BrowserStub.start(new Panel(), port, "/", null);
    // The device writes "KEY " plus the last command into row 1, so this checks the key the panel
    // sent while starting.
    assertEquals("STAND-IN DEVICE", row(panel, 0));
    assertEquals("KEY !E", row(panel, 1));

    button(panel, "3_off.gif").doClick();

    assertEquals("KEY !3", row(panel, 1));
    // Buttons 4 to 11 are the eight input keys, after the four navigation keys.
    List<String> inputs = icons(panel).subList(4, 12);
    assertEquals(List.of("1_off.gif", "2_off.gif", "3_on.gif", "4_off.gif",
        "5_off.gif", "6_off.gif", "7_off.gif", "8_off.gif"), inputs);
  }

  @Test public void acs2048HasNineInputsAndItsTestPatternKeySendsBang9() throws Exception {
    Panel panel = BrowserStub.start(new Panel(), port, "/", "acs-2048");
    // The acs-2048 model lays out 13 buttons, with a ninth input key for the test pattern.
    assertEquals(List.of("UP_off.gif", "SEL_off.gif", "DOWN_off.gif", "ESC_off.gif",
        "button_1.gif", "button_2.gif", "button_3.gif", "button_4.gif", "button_5.gif",
        "button_6.gif", "button_7.gif", "button_8.gif", "button_test_pat.gif"), icons(panel));

    JButton testPattern = button(panel, "button_test_pat.gif");
    testPattern.doClick();

    assertEquals("KEY !9", row(panel, 1));
    // Yellow is the colour for LED state 1 in the compassplus test. "!9" makes the device's key
    // index 8, so byte 2 + 8/4 = 4 gets bit 2 * (8 % 4) = 0, which is state 1.
    assertEquals(Color.YELLOW, testPattern.getBackground());
  }

  @Test public void isConnectedTellsWhetherTheSwitcherAnswered() throws Exception {
    assertTrue(BrowserStub.start(new Panel(), port, "/", null).isConnected());
    // A second free port with nothing listening on it.
    assertFalse(BrowserStub.start(new Panel(), BrowserStub.freePort(), "/", null).isConnected());
  }

  static byte[] frame(int... statusBytesFrom2) {
    // Bytes 0 and 1, and every byte after the given ones, stay zero.
    byte[] data = new byte[128];
    for (int i = 0; i < statusBytesFrom2.length; i++)
      data[2 + i] = (byte) statusBytesFrom2[i];
    return data;
  }

  @Test public void uudecodeLineReadsStandardUuencodedLines() throws Exception {
    Panel panel = new Panel();
    byte[] buffer = new byte[80];
    // Under standard uuencoding the first character, 37, means 37 - 32 = 5 bytes, and both '`' and
    // ' ' encode a zero six-bit group.
    for (String line : new String[] {"%`$$`0@``", "% $$ 0@  "}) { // zeros as '`' and as ' '
      assertEquals(5, panel.uudecodeLine(line, buffer));
      assertEquals(List.of((byte) 0, (byte) 'A', (byte) 0, (byte) 'B', (byte) 0),
          List.of(buffer[0], buffer[1], buffer[2], buffer[3], buffer[4]));
    }
    // A lone "`" is the zero-length line that ends uuencoded data.
    assertEquals(0, panel.uudecodeLine("`", buffer));
  }

  @Test public void doDisplayShowsFourRowsOf21CharactersFromTheirOffsets() throws Exception {
    byte[] data = new byte[128];
    System.arraycopy("ROW ONE".getBytes(), 0, data, 16, 7);
    // Byte 23 stays zero and shows as a space; 0xB8 at byte 24 shows as a degree sign.
    data[16 + 8] = (byte) 0xB8;
    // Row 1 covers offsets 16 to 36, so offset 37 falls in the gap before row 2.
    data[16 + 21] = 'Z'; // between rows: not shown
    System.arraycopy("ROW TWO".getBytes(), 0, data, 40, 7);
    System.arraycopy("ROW THREE".getBytes(), 0, data, 64, 9);
    System.arraycopy("ROW FOUR".getBytes(), 0, data, 88, 8);
    // The 21st character of the last row, which has no newline after it.
    data[88 + 20] = 'E';
    JTextArea display = new JTextArea();

    new Panel().doDisplay(display, data);

    // Each row is padded to 21 characters and ends with a newline, except the fourth.
    assertEquals(String.format("%-21s\n%-21s\n%-21s\n%-20sE", "ROW ONE \u00b0", "ROW TWO", "ROW THREE", "ROW FOUR"),
        display.getText());
  }

  // Two frames that give each input key, and each bit pair of a status byte, all four LED states
  static final int[][] STATUS_BYTES_2_AND_3 = {{0xE4, 0x1B}, {0x4E, 0xB1}};
  /**
   * Derived low bits first: 0xE4 is 11 10 01 00, giving keys 1 to 4 states 0, 1, 2, 3, and 0x1B
   * gives keys 5 to 8 states 3, 2, 1, 0; 0x4E and 0xB1 likewise give the second row.
   */
  static final int[][] INPUT_STATES = {{0, 1, 2, 3, 3, 2, 1, 0}, {2, 3, 0, 1, 1, 0, 3, 2}};

  @Test public void doLEDsSetsDcs100IconsFromTwoBitsAKey() throws Exception {
    Panel panel = BrowserStub.start(new Panel(), port, "/", null);
    String[] led = {"off", "on", "slow", "fast"};
    // An all-ones frame first puts every input in state 3, so each icon the next frames set has to
    // change.
    panel.doLEDs(frame(0xFF, 0xFF));
    for (int f = 0; f < 2; f++) {
      // and SEL, ESC on (byte 4), FRZ on (byte 5), UP, DOWN on (byte 6)
      panel.doLEDs(frame(STATUS_BYTES_2_AND_3[f][0], STATUS_BYTES_2_AND_3[f][1], 0x14, 0x01, 0x05));
      for (int key = 0; key < 8; key++)
        assertEquals((key + 1) + "_" + led[INPUT_STATES[f][key]] + ".gif", icons(panel).get(4 + key));
    }
    assertEquals(List.of("UP_off.gif", "SEL_off.gif", "DOWN_off.gif", "ESC_off.gif"), icons(panel).subList(0, 4));
    // Of the six keys after the inputs, only FRZ shows its on icon.
    assertEquals(List.of("SDI_off.gif", "LOGO_off.gif", "FRZ_on.gif", "BLK_off.gif", "KEY_off.gif", "TAKE_off.gif"),
        icons(panel).subList(12, 18));
  }

  @Test public void doLEDsSetsCompassPlusBackgroundsFromTwoBitsAKey() throws Exception {
    Panel panel = BrowserStub.start(new Panel(), port, "/", "compassplus");
    List<JButton> inputs = BrowserStub.find(panel, JButton.class).subList(4, 12);
    // State 0 has no colour: the button must be left with no background of its own.
    Color[] led = {null, Color.YELLOW, Color.GREEN, Color.RED};
    panel.doLEDs(frame(0xFF, 0xFF));
    for (int f = 0; f < 2; f++) {
      panel.doLEDs(frame(STATUS_BYTES_2_AND_3[f][0], STATUS_BYTES_2_AND_3[f][1]));
      for (int key = 0; key < 8; key++) {
        Color expected = led[INPUT_STATES[f][key]];
        assertEquals(expected != null, inputs.get(key).isBackgroundSet());
        if (expected != null)
          assertEquals(expected, inputs.get(key).getBackground());
      }
    }
  }

  @Test public void errorsShowOnTheDisplay() throws Exception {
    Panel elsewhere = BrowserStub.start(new Panel(), port, "/elsewhere/cgi-bin/panel.html", null);
    // The device answers 404 for anything but its files and POST /cgi-bin/interface; the display
    // then shows the status line and the host.
    assertEquals("HTTP/1.1 404 Not Found\nlocalhost:" + port, display(elsewhere));
    assertFalse(elsewhere.isConnected());

    Panel unreachable = BrowserStub.start(new Panel(), BrowserStub.freePort(), "/", null);
    // Only the end of the display text is checked.
    assertTrue(display(unreachable).endsWith("Error: Can't connect to DCS-100 at localhost\n"));
  }
}
