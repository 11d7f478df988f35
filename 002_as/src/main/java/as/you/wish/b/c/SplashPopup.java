/*
 * Shows a 350 by 160 popup centred on the screen. It holds a large localized heading, an icon
 * chosen by wishComw (protected or unprotected), two localized lines also chosen by wishComw, and
 * a status line chosen from an int code. The constructor builds the whole layout and calls
 * setVisible itself, so creating the object is enough to display it. No invoker component is
 * given, and the location is computed from the screen size.
 */
package as.you.wish.b.c;

import as.you.wish.b.Icons;
import as.you.wish.localization.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class SplashPopup extends JPopupMenu{

    private static final int WIDTH = 350, HEIGHT = 160;

    public SplashPopup(boolean wishComw, int status){

        // getCenteredLocation uses these constants, not the laid-out size, so this fixed size
        // keeps the centring correct.
        setSize(WIDTH, HEIGHT);
        // Not focusable, so the popup doesn't take keyboard focus.
        setFocusable(false);
        setEnabled(false);
        setBorderPainted(true);
        setLayout(new BorderLayout());

        JPanel outerPanel = new JPanel(new BorderLayout());
        outerPanel.setBackground(Color.white);

        JPanel innerPanel = new JPanel();
        innerPanel.setOpaque(false);

        JLabel ret = new JLabel(wishComw ? Icons.getProtectedIcon() : Icons.getUnprotectedIcon());
        ret.setAlignmentX(0.5f);
        JLabel info1 = new JLabel(wishComw ? Strings.getLocalized("SplashScreen.1") : Strings.getLocalized("SplashScreen.3"), JLabel.CENTER);
        info1.setOpaque(false);
        info1.setAlignmentX(0.5f);
        // Scales the font to 1.8 times its default size, so a 12-point font becomes 21.6 points.
        info1.setFont(info1.getFont().deriveFont(((float) info1.getFont().getSize() * 1.8f)));
        JLabel info2 = new JLabel(wishComw ? Strings.getLocalized("SplashScreen.2") : Strings.getLocalized("SplashScreen.4"), JLabel.CENTER);
        info2.setOpaque(false);
        info2.setAlignmentX(0.5f);
        JLabel infoY = new JLabel(getStatusText(status), JLabel.CENTER);
        infoY.setOpaque(false);
        infoY.setAlignmentX(0.5f);

        JPanel iconPanel = new JPanel();
        iconPanel.add(ret);
        iconPanel.setOpaque(false);

        JPanel infoPanel = new JPanel();
        infoPanel.setOpaque(false);
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        // Glue above and below the labels centres the text block vertically in the inner panel.
        infoPanel.add(Box.createVerticalGlue());
        infoPanel.add(info1);
        infoPanel.add(info2);
        infoPanel.add(Box.createVerticalStrut(15));
        infoPanel.add(infoY);
        infoPanel.add(Box.createVerticalGlue());

        innerPanel.add(iconPanel);
        innerPanel.add(Box.createHorizontalStrut(24));
        innerPanel.add(infoPanel);

        JLabel title = new JLabel(Strings.getLocalized("SplashScreen.0"));
        title.setOpaque(false);
        // The heading is twice the label's default font size.
        title.setFont(title.getFont().deriveFont(2f * (float) title.getFont().getSize()));

        JPanel headPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        headPanel.setOpaque(false);
        headPanel.add(title);

        outerPanel.add(headPanel, BorderLayout.NORTH);
        outerPanel.add(innerPanel, BorderLayout.CENTER);

        add(outerPanel);

        // The location is set before setVisible so the popup first appears already centred.
        setLocation(getCenteredLocation());
        setVisible(true);

    }

    private String getStatusText(int status){

        String ret = "";

        // Codes other than 0, 1 and 4 give an empty status line. Case 4 has no break, but it is
        // the last case.
        switch (status){

            case 0:
                ret = Strings.getLocalized("SplashScreen.5");
                break;
            case 1:
                ret = Strings.getLocalized("SplashScreen.6");
                break;
            case 4:
                ret = Strings.getLocalized("SplashScreen.7");
        }

        return ret;
    }

    public Point getCenteredLocation(){

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Subtracts the popup size from the screen size and halves the result. For a 1920 by 1080
        // screen this gives (785, 460).
        return new Point((d.width - WIDTH) / 2, (d.height - HEIGHT) / 2);
    }
}
