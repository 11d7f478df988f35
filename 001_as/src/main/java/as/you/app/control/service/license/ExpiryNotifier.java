/*
 * Checks the stored license once when the thread runs and, if it has expired or expires within
 * eight days, shows an always-on-top Swing dialog with a localized title, message, link label and
 * close button. shouldNotify passes a SerialInfo built from LicenseManager to checkLicense, then
 * reads the expiration back from that object. It records expiryDate and the expired flag, which
 * buildDialog reads to pick its texts. Clicking the link opens the URL given to the constructor
 * and disposes the dialog, as the close button does.
 */
package as.you.app.control.service.license;

import as.you.app.license.LicenseManager;
import as.you.like.FileModes;
import as.you.wish.localization.Strings;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.util.SharedTimer;
import as.you.wish.young.DateConfig;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class ExpiryNotifier extends Thread {

    /**
     * Opened by the link label's click handler.
     */
    private URL                 url;
    private JDialog             dialog;
    /**
     * Set by shouldNotify and formatted into the message when the license has not yet expired.
     */
    private Date expiryDate;
    private static final int DIALOG_WIDTH = 330;
    private static final int DIALOG_HEIGHT = 270;
    /**
     * 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms; an expiry offset at or below this shows the
     * notice.
     */
    public static final long EIGHT_DAYS_MS = 691200000L;

    /**
     * Set only when checkLicense returns status 1; switches title and message to their expired
     * variants.
     */
    private boolean             expired;

    /**
     * Constructor.
     */
    public ExpiryNotifier(URL url) {
        this.url = url;
    }

    private boolean shouldNotify() {

        if (DateConfig.getInstance() != null) {

            SerialInfo serialInfo = new SerialInfo();
            serialInfo.client = LicenseManager.getClient();
            serialInfo.serial = LicenseManager.getLicense();
            // Set to the current time before the check; the value read back after checkLicense
            // becomes expiryDate.
            serialInfo.expiration = new Date(); // Placeholder

            int status = LicenseManager.checkLicense(serialInfo);

            // A negative status shows nothing; any other status is judged by the rules below.
            if (status > -1) {

                boolean shouldNotify = false;
                // An offset of 3 days (259,200,000 ms) is below EIGHT_DAYS_MS and notifies; 9 days
                // (777,600,000 ms) does not.
                long offsetFromNow = SharedTimer.getOffsetFromNow(serialInfo.expiration);
                expiryDate = serialInfo.expiration;
                // Status 1 notifies whatever the offset.
                if (status == 1) {
                    expired = true;
                    shouldNotify = true;
                } else if (offsetFromNow <= EIGHT_DAYS_MS) {
                    // Expiry is due
                    shouldNotify = true;
                }

                return shouldNotify;
            }

        }

        return false;
    }

    /**
     * Build the dialog
     */
    private void buildDialog() {

        try {
            // Asks for the Windows look and feel; where it cannot be set the exception is ignored
            // and the default stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
        }
        
        dialog = new JDialog();

        // Size and minimum size use the same constants, so resizing can only enlarge the dialog.
        dialog.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        dialog.setEnabled(true);
        dialog.setFocusable(true);
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(true);
        // Kept hidden while building; run shows it after all panels are added.
        dialog.setVisible(false);
        dialog.setTitle(Strings.getLocalized("NotifySoonExpired.dialog"));
        // centerLocation also uses DIALOG_WIDTH and DIALOG_HEIGHT, so it matches the size set
        // above.
        dialog.setLocation(centerLocation());
        dialog.setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
        dialog.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JDialog.setDefaultLookAndFeelDecorated(true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        /* panel center aligned */
        JPanel masterPanel = new JPanel();
        masterPanel.setLayout(new BoxLayout(masterPanel, BoxLayout.Y_AXIS));
        // 330 − 3 by 270 − 30, giving 327 × 240.
        masterPanel.setPreferredSize(new Dimension(DIALOG_WIDTH - 3, DIALOG_HEIGHT - 30));

        /* title line centered */
        JPanel centerPanel = new JPanel();
        centerPanel.setAlignmentX(0.5f);
        centerPanel.setBackground(Color.WHITE);
        // The key gains the suffix .expired when expired, selecting a separate localized title.
        JLabel aboutLabel = new JLabel(Strings.getLocalized("NotifySoonExpired.title" + (expired ? ".expired" : "")));
        // Doubles the current size, e.g. 12 pt becomes 24 pt.
        aboutLabel.setFont(aboutLabel.getFont().deriveFont(aboutLabel.getFont().getSize() * 2f));
        centerPanel.add(aboutLabel);
        centerPanel.setBackground(Color.WHITE);
        
        /* message */
        JPanel messageLabel = new JPanel();
        messageLabel.setBackground(Color.WHITE);
       
        /* message1 */
        JTextArea textArea = new JTextArea((expired ? Strings.getLocalized("NotifySoonExpired.message.expired") : Strings.getLocalized("NotifySoonExpired.message.0")
                + SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault()).format(expiryDate) + Strings.getLocalized("NotifySoonExpired.message.1")));
        // Fixed at 320 × 70 with word wrap, so long translations wrap inside this box.
        textArea.setPreferredSize(new Dimension(320, 70));
        textArea.setOpaque(false);
        textArea.setEditable(false);
        textArea.setFont(new Font("Verdana", Font.PLAIN, 12));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        messageLabel.add(textArea);

        /* URL the software line centered */
        JPanel urlPanel = new JPanel();
        urlPanel.setAlignmentX(0.5f);
        urlPanel.setBackground(Color.WHITE);
        JLabel urlLink = new JLabel(Strings.getLocalized("NotifySoonExpired.url"));
        urlLink.setForeground(Color.blue);
        urlLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The label acts as a link: its listener opens url and disposes the dialog.
        urlLink.addMouseListener(new LinkClickListener());
        urlPanel.add(urlLink);

        /* close dialog button centered*/
        JPanel buttonPanel = new JPanel();
        buttonPanel.setAlignmentX(0.5f);
        buttonPanel.setBackground(Color.WHITE);
        JButton closeButton = new JButton(Strings.getLocalized("general.close"));
        closeButton.addActionListener(new CloseListener());
        buttonPanel.add(closeButton);

        /* so now assemble all */
        masterPanel.add(centerPanel);
        masterPanel.add(messageLabel);
        masterPanel.add(urlPanel);
        masterPanel.add(buttonPanel);

        dialog.add(masterPanel);
    }

    @Override
    public void run() {

        if (shouldNotify()) {
            
            buildDialog();
            // Built and shown only when shouldNotify passes; otherwise the thread ends without
            // creating any UI.
            dialog.setVisible(true);
        }
    }

    public Point centerLocation() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screenSize.width;
        int screenHeight = screenSize.height;
        // On a 1920 × 1080 screen this gives (795, 405), the top-left corner that centres a 330 ×
        // 270 dialog.
        return new Point((screenWidth - DIALOG_WIDTH) / 2, (screenHeight - DIALOG_HEIGHT) / 2);
    }

    class LinkClickListener extends MouseAdapter {

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e) {

             // Uses the URL passed to the constructor.
             FileModes.openUrl(url.toExternalForm());
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    class CloseListener implements ActionListener {

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent )
         */
        public void actionPerformed(ActionEvent e) {

            dialog.setVisible(false);
            dialog.dispose();
        }
    }

}
