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
    return display(panel).split("\n")[row].trim();
  }

  static String icon(JButton button) {
    String description = ((ImageIcon) button.getIcon()).getDescription();
    return description.substring(description.lastIndexOf('/') + 1);
  }

  static List<String> icons(Panel panel) {
    List<String> names = new ArrayList<>();
    for (JButton button : BrowserStub.find(panel, JButton.class))
      names.add(icon(button));
    return names;
  }

  static JButton button(Panel panel, String iconName) {
    return BrowserStub.find(panel, JButton.class).get(icons(panel).indexOf(iconName));
  }

  @Test public void dcs100InputKeyShowsItsCommandAndLightsItsLed() throws Exception {
    Panel panel = BrowserStub.start(new Panel(), port, "/", null);
    assertEquals("STAND-IN DEVICE", row(panel, 0));
    assertEquals("KEY !E", row(panel, 1));

    button(panel, "3_off.gif").doClick();

    assertEquals("KEY !3", row(panel, 1));
    List<String> inputs = icons(panel).subList(4, 12);
    assertEquals(List.of("1_off.gif", "2_off.gif", "3_on.gif", "4_off.gif",
        "5_off.gif", "6_off.gif", "7_off.gif", "8_off.gif"), inputs);
  }

  @Test public void acs2048HasNineInputsAndItsTestPatternKeySendsBang9() throws Exception {
    Panel panel = BrowserStub.start(new Panel(), port, "/", "acs-2048");
    assertEquals(List.of("UP_off.gif", "SEL_off.gif", "DOWN_off.gif", "ESC_off.gif",
        "button_1.gif", "button_2.gif", "button_3.gif", "button_4.gif", "button_5.gif",
        "button_6.gif", "button_7.gif", "button_8.gif", "button_test_pat.gif"), icons(panel));

    JButton testPattern = button(panel, "button_test_pat.gif");
    testPattern.doClick();

    assertEquals("KEY !9", row(panel, 1));
    assertEquals(Color.YELLOW, testPattern.getBackground());
  }

  @Test public void isConnectedTellsWhetherTheSwitcherAnswered() throws Exception {
    assertTrue(BrowserStub.start(new Panel(), port, "/", null).isConnected());
    assertFalse(BrowserStub.start(new Panel(), BrowserStub.freePort(), "/", null).isConnected());
  }
}
