/*
 * Builds and at once shows a 350x160 popup centered on the screen. A header line sits on top, and
 * below it the protected or unprotected icon stands beside a column holding a title, a tagline and
 * a status message. protectedState chooses the icon and text keys, and the error code chooses the
 * message. Constructing the object shows it.
 */
package as.you.wish.b.b;

import as.you.wish.b.IconLoader;
import as.you.wish.localization.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Class to display splash panel
 */
public class SplashPopup extends JPopupMenu {

    private static final int WIDTH = 350;
    private static final int HEIGHT = 160;

    public SplashPopup(boolean protectedState, int error) {
        setSize(WIDTH, HEIGHT);
        // Not focusable and disabled, so the popup only displays and does not take focus.
        setFocusable(false);
        setEnabled(false);
        setBorderPainted(true);
        setLayout(new BorderLayout());

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);

        JPanel middlePanel = new JPanel();
        middlePanel.setOpaque(false);


        // When protected, the popup uses the protected icon and keys SplashScreen.1 and .2;
        // otherwise the unprotected icon and keys .3 and .4.
        JLabel image = new JLabel(protectedState ? IconLoader.getProtectedIcon() : IconLoader.getUnprotectedIcon());
        image.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel title = new JLabel(protectedState ? Strings.getLocalized("SplashScreen.1") : Strings.getLocalized("SplashScreen.3"), JLabel.CENTER);
        title.setOpaque(false);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The title uses 1.8 times the default font size, so 12pt becomes 21.6pt; the header below
        // uses 2.0 times.
        title.setFont(title.getFont().deriveFont(title.getFont().getSize() * 1.8f));
        JLabel tagline = new JLabel(protectedState ? Strings.getLocalized("SplashScreen.2") : Strings.getLocalized("SplashScreen.4"), JLabel.CENTER);
        tagline.setOpaque(false);
        tagline.setAlignmentX(Component.CENTER_ALIGNMENT);
        JLabel splashMessage = new JLabel(getSplashMessage(error), JLabel.CENTER);
        splashMessage.setOpaque(false);
        splashMessage.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel imagePanel = new JPanel();
        imagePanel.add(image);
        imagePanel.setOpaque(false);
        JPanel rightPanel = new JPanel();
        rightPanel.setOpaque(false);
        // A vertical BoxLayout with glue above and below centers the text column vertically; the
        // 15-pixel strut separates the tagline from the status message.
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.add(Box.createVerticalGlue());
        rightPanel.add(title);
        rightPanel.add(tagline);
        rightPanel.add(Box.createVerticalStrut(15));
        rightPanel.add(splashMessage);
        rightPanel.add(Box.createVerticalGlue());
        middlePanel.add(imagePanel);
        // A 24-pixel gap between the icon and the text column.
        middlePanel.add(Box.createHorizontalStrut(24));
        middlePanel.add(rightPanel);

        JLabel headerLabel = new JLabel(Strings.getLocalized("SplashScreen.0"));
        headerLabel.setOpaque(false);
        headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() * 2.0f));
        JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        headerPanel.setOpaque(false);
        headerPanel.add(headerLabel);

        panel.add(headerPanel, BorderLayout.NORTH);
        panel.add(middlePanel, BorderLayout.CENTER);
        add(panel);
        // The location comes from the WIDTH and HEIGHT constants, not from the popup's laid-out
        // size.
        setLocation(getCenteredLocation());
        setVisible(true);
    }

    /**
     * Utility method return message depending on error status
     *
     * @param error The error status
     * @return Localized string message
     */
    private String getSplashMessage(int error) {
        // Only codes 0, 1 and 4 have messages; any other code, such as 2, gives an empty string
        // and a blank message label.
        switch (error) {
            case 0:
                return Strings.getLocalized("SplashScreen.5");

            case 1:
                return Strings.getLocalized("SplashScreen.6");

            case 4:
                return Strings.getLocalized("SplashScreen.7");
        }

        return "";
    }


    /**
     * Calculate the center screen location
     *
     * @return the location point
     */
    public Point getCenteredLocation() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer division centers the popup: a 1920x1080 screen gives ((1920-350)/2,
        // (1080-160)/2) = (785, 460). A screen narrower than 350 gives a negative x.
        return new Point((screenSize.width - WIDTH) / 2, (screenSize.height - HEIGHT) / 2);
    }

}
