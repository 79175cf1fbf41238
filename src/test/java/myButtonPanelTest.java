/*
 * Checks that myButtonPanel's paintComponent draws each child button's icon with its top-left
 * corner at the button's location. A solid red 4x4 icon on a button at (30, 40) must colour that
 * pixel red.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.junit.Test;

public class myButtonPanelTest {

  @Test public void paintDrawsEachButtonsIconAtTheButton() {
    BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    Graphics icon = red.getGraphics();
    icon.setColor(Color.RED);
    icon.fillRect(0, 0, 4, 4);
    myButtonPanel panel = new myButtonPanel();
    JButton button = new JButton(new ImageIcon(red));
    panel.add(button);
    button.setLocation(30, 40);
    panel.setSize(100, 100);
    BufferedImage canvas = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);

    panel.paintComponent(canvas.getGraphics());

    assertEquals(Color.RED.getRGB(), canvas.getRGB(30, 40));
    // The pixel just above and left of the button must stay unpainted.
    assertNotEquals(Color.RED.getRGB(), canvas.getRGB(29, 39));
  }
}
