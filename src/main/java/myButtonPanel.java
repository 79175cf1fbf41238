/*
 * Paints the panel normally, then draws each child's icon at that child's position, casting every
 * child to JButton and printing a line per child.
 */
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.JPanel;

class myButtonPanel extends JPanel {

public void paintComponent(Graphics g) {

    super.paintComponent(g);

    Component [] p =  getComponents();

    for (int i = 0; i < p.length; i++) {

      System.out.println("draw..");

      JButton b = (JButton)p[i];

      b.getIcon().paintIcon(this, g, b.getX(), b.getY());
    }
  }
}
