/*
 * Builds a modal, non-resizable information dialog: two optional logos across the top, centred
 * read-only text with the formatted version number, and an OK button that hides the dialog. All
 * layout and sizing happen in the constructor, so the caller only has to make it visible.
 */
package as.you.app.console.browser;

import as.you.wish.b.WindowUtils;
import as.you.wish.localization.Strings;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.core.util.VersionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class InfoDialog extends JDialog {

    public InfoDialog(JFrame owner, int version, ImageIcon leftImage, ImageIcon rightImage) {
        super(owner, Strings.getLocalized("BrowserWindow.14"), true);

        Color bg = null;
        // Only on Windows is a fixed background colour applied to the dialog, content pane, footer
        // and button; elsewhere bg stays null and the platform defaults remain.
        if(NativeLoader.getOSType()==NativeLoader.OSType.Win32) {
            bg = new Color(0xFFFAFAFA);
        }

        setResizable(false);
        if(null!=bg) setBackground(bg);

        JPanel panel = (JPanel)getContentPane();
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setLayout(new BorderLayout());

        if(null!=bg)panel.setBackground(bg);

        JPanel logoPanel = new JPanel(new BorderLayout());
        // Transparent so the content pane's background shows through. A null image simply leaves
        // its side empty.
        logoPanel.setOpaque(false);
        if(null!=leftImage) logoPanel.add(new JLabel(leftImage, SwingConstants.LEFT), BorderLayout.WEST);
        if(null!=rightImage) logoPanel.add(new JLabel(rightImage, SwingConstants.RIGHT), BorderLayout.EAST);

        panel.add(logoPanel, BorderLayout.NORTH);

        JTextPane textPane = new JTextPane();
        SimpleAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
        StyleConstants.setFontSize(set, 13);
        StyleConstants.setLineSpacing(set, 0.25f);
        StyleConstants.setFontFamily(set, panel.getFont().getFamily());
        // Passing true replaces any existing paragraph attributes, so centring, size, spacing and
        // font apply to the whole text.
        textPane.setParagraphAttributes(set, true);
        textPane.setBorder(new EmptyBorder(16, 8, 8, 8));
        // Non-opaque and non-editable so the pane reads like a label on the dialog background.
        textPane.setOpaque(false);
        textPane.setEditable(false);
        // The system line separator splits the two lines, with "\r\n" used when the property is
        // missing.
        textPane.setText(Strings.getLocalized("BrowserWindow.2") + VersionUtils.format(version) + System.getProperty("line.separator", "\r\n") + Strings.getLocalized("BrowserWindow.3"));
        panel.add(textPane, BorderLayout.CENTER);

        JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if(null!=bg)footerPanel.setBackground(bg);
        JButton okButton = new JButton(Strings.getLocalized("general.ok"));
        if(null!=bg)okButton.setBackground(bg);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog; it is not disposed here.
                setVisible(false);
            }
        });
        footerPanel.add(okButton);

        panel.add(footerPanel, BorderLayout.SOUTH);

        // pack fixes the height, the width is then forced to 450, and centring comes last because
        // it needs the final size.
        pack();
        setSize(450, getSize().height);
        WindowUtils.center(this, owner);
    }
}
