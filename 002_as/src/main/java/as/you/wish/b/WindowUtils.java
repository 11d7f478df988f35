/*
 * Shared Swing layout helpers: spacing constants used by the dialogs, window positioning, a header
 * strip and bars of action buttons. createHeader and the button-bar builders each return a new
 * panel built from the given Actions, edged by a one-pixel rule in a darker shade of the panel's
 * own background. The BORDER_ constants choose which edge of a bar gets that rule in
 * createBarBorder.
 */
package as.you.wish.b;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

public class WindowUtils
{
    public static final int BUTTON_SPACING = 12;

    public static final int MARGIN_SMALL = 16;

    public static final int MARGIN_MEDIUM = 20;

    public static final int MARGIN_LARGE = 24;

    /**
     * Border keys for createBarBorder; any other value is drawn the same as BORDER_TOP.
     */
    public static final int BORDER_TOP = 1;

    public static final int BORDER_BOTTOM = 2;

    public static final int BORDER_NONE = 0;

    /**
     * Places c centred horizontally and one third of the way down, relative to relTo, or to the
     * screen when relTo is null. Both components need their final sizes first, and relTo must be
     * showing, because getLocationOnScreen requires it. Example: a 450x300 dialog on a 1920x1080
     * screen lands at x=(1920-450)/2=735, y=(1080-300)/3=260.
     */
    public static void center(Component c, Component relTo)
    {
        if (relTo != null)
        {
            c.setLocation(relTo.getLocationOnScreen().x + (relTo.getWidth() - c.getWidth()) / 2, relTo.getLocationOnScreen().y
                    + (relTo.getHeight() - c.getHeight()) / 3);
        }
        else
        {
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            c.setLocation((size.width - c.getWidth()) / 2, (size.height - c.getHeight()) / 3);
        }
    }

    public static JPanel createHeader(ImageIcon icon, String title, int fontSize, Action action)
    {
        // A null action becomes a one-element array whose null entry is skipped, but the empty
        // button column and its spacer are still added.
        return createHeader(icon, title, fontSize, new Action[] { action });
    }

    public static JPanel createHeader(ImageIcon icon, String title, int fontSize)
    {
        // The cast selects the single-Action overload.
        return createHeader(icon, title, fontSize, (Action) null);
    }

    /**
     * Lays out the icon, the bold title at fontSize and a vertical column of buttons from left to
     * right, with glue between them, then draws a one-pixel rule under the whole strip with 8
     * pixels of space below it. A null actions array leaves out the button column.
     */
    public static JPanel createHeader(ImageIcon icon, String title, int fontSize, Action[] actions)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        if (icon != null)
        {
            JLabel label = new JLabel(icon);
            label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            panel.add(label);
            panel.add(Box.createHorizontalGlue());
        }
        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD, fontSize));
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        panel.add(label);
        panel.add(Box.createHorizontalGlue());
        if (actions != null)
        {
            JPanel bp = new JPanel();
            bp.setLayout(new BoxLayout(bp, BoxLayout.Y_AXIS));
            bp.add(Box.createVerticalGlue());
            for (int i = 0; i < actions.length; i++)
            {
                Action action = actions[i];
                if (action != null)
                {
                    bp.add(new JButton(action));
                    bp.add(Box.createVerticalGlue());
                }
            }
            panel.add(bp);
            panel.add(Box.createHorizontalStrut(8));
        }
        MatteBorder b = BorderFactory.createMatteBorder(0, 0, 1, 0, panel.getBackground().darker());
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0), b));
        return panel;
    }

    public static JPanel createButtonBar(Action ok, Action other)
    {
        // other comes first so that, with trailing alignment, ok ends up rightmost in a
        // left-to-right layout.
        return WindowUtils.createTrailingButtonBar(new Action[] { other, ok }, WindowUtils.BORDER_BOTTOM);
    }

    public static JPanel createTrailingButtonBar(Action[] actions, int borderKey)
    {
        return __buildButtonBar(actions, FlowLayout.TRAILING, borderKey);
    }

    public static JPanel createLeadingButtonBar(Action[] actions, int borderKey)
    {
        return __buildButtonBar(actions, FlowLayout.LEADING, borderKey);
    }

    /**
     * actions must not be null; each entry, in order, becomes one button.
     */
    private static JPanel __buildButtonBar(Action[] actions, int alignment, int borderKey)
    {
        JPanel buttonBar = new JPanel(new FlowLayout(alignment));
        for (int i = 0; i < actions.length; i++)
        {
            Action action = actions[i];
            JButton button = new JButton(action);
            buttonBar.add(button);
        }
        Border border = WindowUtils.createBarBorder(borderKey, buttonBar.getBackground().darker());
        buttonBar.setBorder(border);
        return buttonBar;
    }

    /**
     * The outer empty border adds space beyond the one-pixel rule: BORDER_BOTTOM draws the rule at
     * the bottom with 2 pixels below it, BORDER_TOP draws it at the top with 2 pixels above, and
     * BORDER_NONE draws no rule, only 1 pixel of space at the top and bottom.
     */
    public static Border createBarBorder(int borderKey, Color borderColor)
    {
        Border insideBorder = null, outsideBorder = null;
        switch (borderKey)
        {
        case BORDER_NONE:
            insideBorder = BorderFactory.createEmptyBorder(0, 0, 1, 0);
            outsideBorder = BorderFactory.createEmptyBorder(1, 0, 0, 0);
            break;

        case BORDER_BOTTOM:
            insideBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor);
            outsideBorder = BorderFactory.createEmptyBorder(0, 0, 2, 0);
            break;

        case BORDER_TOP:
            insideBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor);
            outsideBorder = BorderFactory.createEmptyBorder(2, 0, 0, 0);
            break;

        default:
            insideBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor);
            outsideBorder = BorderFactory.createEmptyBorder(2, 0, 0, 0);
            break;
        }
        Border border = BorderFactory.createCompoundBorder(outsideBorder, insideBorder);
        return border;
    }
}
