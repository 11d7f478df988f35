/*
 * Builds a message box on top of BaseDialog, with a bold heading (the message), wrapped body text,
 * a title and icon chosen by type, and up to three buttons. Static factories preset info, warning,
 * error and yes/no confirm dialogs, and the show helpers display them and compare the outcome with
 * YES. Each button writes its code into result before calling close, so show and showMessage
 * return that code once showDialog returns. result starts at 0, which equals NO, and changes only
 * when a button runs. createButtonPanel reads the labels and the default button when it runs, so
 * setters called afterwards don't change buttons it has already built.
 */
package as.you.wish.b;

import as.you.wish.localization.Strings;

import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class MessageDialog extends BaseDialog{

    private String message, text;

    private String yesLabel, noLabel, cancelLabel;
    private byte type, result, defaultButton;

    /**
     * Codes that the matching buttons store in result. NO is also the field's initial value.
     */
    public final static byte NO = 0, YES = 1, CANCEL = 2;
    public final static byte TYPE_INFO = 0, TYPE_WARNING = 1, TYPE_ERROR = 2;

    /**
     * resolveTitle picks one of these by type. They are not final, so a change applies to any
     * title resolved afterwards.
     */
    public static String TITLE_INFO = "Information !", TITLE_WARNING = "Attention !", TITLE_ERROR = "Erreur !";

    //Raccourcis
    public static MessageDialog createConfirm (String message, String text, JFrame owner){
        // A confirm dialog uses the warning type, so it gets the Caution icon and the warning
        // title. Yes is the default button, and no cancel label is set.
        MessageDialog d = new MessageDialog(message, text, MessageDialog.TYPE_WARNING);
        d.setOwner(owner);
        d.setYesLabel(Strings.getLocalized("general.yes"));
        d.setNoLabel(Strings.getLocalized("general.no"));
        d.setDefaultButtonCode(MessageDialog.YES);

        return d;
    }

    public static boolean confirm (String message, String text, JFrame owner){
        // True only when the Yes button closed the dialog. No, Escape, or a fresh dialog closed
        // any other way all leave NO.
        return ((createConfirm(message, text, owner)).show() == MessageDialog.YES);
    }

    public static boolean confirmWithLabels (String message, String text, String yes, String no, JFrame ow){
        MessageDialog dialog = createConfirm(message, text, ow);
        // Replaces the localized Yes/No labels that createConfirm set.
        dialog.setYesLabel(yes);
        dialog.setNoLabel(no);
        return (dialog.show() == MessageDialog.YES);
    }

    public static MessageDialog createError (String message, String text, String okLabel, JFrame owner){
        MessageDialog d = new MessageDialog(message, text, MessageDialog.TYPE_ERROR);
        d.setOwner(owner);
        // A null label falls back to "OK". No No or Cancel label is set, so the panel has a single
        // button.
        d.setYesLabel(okLabel != null ? okLabel : "OK");
        d.setDefaultButtonCode(MessageDialog.YES);

        return d;
    }

    public static void showError (String message, String text, String okLabel, JFrame owner){
       createError(message, text, okLabel, owner).show();
    }

    public static MessageDialog createWarning (String message, String text, String okLabel, JFrame owner){
        MessageDialog d = new MessageDialog(message, text, MessageDialog.TYPE_WARNING);
        d.setOwner(owner);
        d.setYesLabel(okLabel != null ? okLabel : "OK");
        d.setDefaultButtonCode(MessageDialog.YES);
        return d;
    }

    public static void showWarning (String message, String text, String okLabel, JFrame owner){
        createWarning(message, text, okLabel, owner).show();
    }
    
    public static void showWarningAsync (String message, String text, String okLabel, JFrame owner){
        // Passes false to both setAlwaysOnTop and showDialog, and the returned code is dropped.
        createWarning(message, text, okLabel, owner).showMessage(false);
    }

    public static void showWarningBlocking (String message, String text, String okLabel, JFrame owner){
        // Modal and kept always on top.
        createWarning(message, text, okLabel, owner).showMessage(true);
    }

    public static MessageDialog createInfo (String message, String text, String okLabel, JFrame owner){
        MessageDialog d = new MessageDialog(message, text, MessageDialog.TYPE_INFO);
        d.setOwner(owner);
        d.setYesLabel(okLabel != null ? okLabel : "OK");
        d.setDefaultButtonCode(MessageDialog.YES);

        return d;
    }

    public static void showInfo (String message, String text, String okLabel, JFrame owner){
        createInfo(message, text, okLabel, owner).show();
    }

    public static void showInfoAsync (String message, String text, String okLabel, JFrame owner){
        createInfo(message, text, okLabel, owner).showMessage(false);
    }

    public MessageDialog(){
        this(null);
    }

    public MessageDialog(JFrame owner){
        super(false, owner);

        // Every dialog starts with a single OK button as the default. Factories and setters can
        // replace this before the panel is built.
        setYesLabel("OK");
        setDefaultButtonCode(YES);
    }

    public MessageDialog(String message, String text, byte type){
        // Chaining through this() applies the OK label and the YES default first, then the
        // message, text and type.
        this();
        setMessage(message);
        setText(text);
        setType(type);
    }

    /**
     * Returns whatever result holds after showDialog(true) returns.
     */
    public int show() {

        showDialog(true);

        // Widened from byte to int. The value is NO, YES or CANCEL, because the buttons only ever
        // store those.
        return result;
    }

    public int showMessage(boolean modal) {
        
        // The modal flag also sets always-on-top, so a non-modal message can fall behind other
        // windows.
        setAlwaysOnTop(modal);
        showDialog(modal);

        return result;
    }

    protected String resolveTitle(){

        // A type code other than the three known ones leaves the window title empty.
        String ret = "";

        switch (getType()) {

            case TYPE_INFO:
                ret = TITLE_INFO;
                break;
            case TYPE_WARNING:
                ret = TITLE_WARNING;
                break;
            case TYPE_ERROR:
                ret = TITLE_ERROR;
                break;
        }
        
        return ret;
    }

    @Override
    protected void updateTitle(){
        // Sets the window title from the type before the base class runs its own title update.
        dialog.setTitle(resolveTitle());
        super.updateTitle();
    }

    @Override
    protected JComponent createContent(){

        // Shows text, not message: message is the bold title, through getTitle().
        JTextArea ret = new JTextArea(getText());
        // Uses an 11-point plain variant of DEFAULT_FONT. The null background lets the parent's
        // colour show through.
        ret.setFont(DEFAULT_FONT.deriveFont(Font.PLAIN, 11));
        ret.setBorder(null);
        ret.setEditable(false);
        // Word wrapping breaks long text onto new lines at word boundaries.
        ret.setLineWrap(true);
        ret.setWrapStyleWord(true);
        ret.setBackground(null);

        return ret;
    }

    @Override
    protected JComponent createButtonPanel(){

        final JPanel ret = new JPanel();
        final BoxLayout bl = new BoxLayout(ret, BoxLayout.LINE_AXIS);

        // With RIGHT_TO_LEFT and LINE_AXIS, the first button added (Yes) sits at the right edge,
        // with No to its left and Cancel further left.
        ret.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        ret.setLayout(bl);

        JButton jb = new JButton(yesLabel);
        jb.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                result = YES;
                close();
            }
        });
        // defaultButton holds one code, so at most one button becomes the default and requests
        // focus. That request is made while the panel is still being built.
        if (YES == defaultButton) {
            setDefaultButton(jb);
            jb.requestFocus();
        }
        ret.add(jb);

        // The No button appears only when a label is set. Its action is also bound to Escape with
        // no modifiers, so pressing Escape yields NO.
        if (noLabel != null) {

            jb = new JButton(noLabel);
            final AbstractAction cancel = new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent e) {
                    result = NO;
                    close();
                }
            };

            jb.addActionListener(cancel);
            bindKey(KeyEvent.VK_ESCAPE, 0, cancel);

            if (NO == defaultButton) {
                setDefaultButton(jb);
                jb.requestFocus();
            }

            ret.add(Box.createHorizontalStrut(12));
            ret.add(jb);
        }

        // The Cancel button has no key binding, so Escape never produces CANCEL.
        if (cancelLabel != null) {

            jb = new JButton(cancelLabel);
            jb.setText(cancelLabel);
            jb.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    result = CANCEL;
                    close();
                }
            });

            if (CANCEL == defaultButton) {
                setDefaultButton(jb);
                jb.requestFocus();
            }

            // Glue takes up the spare width, which pushes Cancel to the far side, away from Yes
            // and No.
            ret.add(Box.createHorizontalGlue());
            ret.add(jb);
        }

        return ret;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getTitle() {
        // Returns the bold heading text, not the window title that resolveTitle produces.
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setDefaultButtonCode(byte defaultButton) {
        this.defaultButton = defaultButton;
    }

    @Override
    public ImageIcon getIcon() {

        // The icon is chosen from type only on a call that finds none set. Changing the type
        // afterwards keeps the icon that was first chosen.
        if (super.getIcon() == null) {

            // Unknown type codes fall back to the Note icon.
            String p = "Note_64";

            switch (type) {

                case TYPE_INFO:
                    p = "Note_64";
                    break;
                case TYPE_WARNING:
                    p = "Caution_64";
                    break;
                case TYPE_ERROR:
                    p = "Stop_64";
                    break;
            }

            setIcon(Icons.getIcon(p));
        }

        return super.getIcon();
    }

    /**
     * The code of the last button pressed, or 0 (NO) if no button has run yet.
     */
    public byte getResult() {
        return result;
    }

    public String getNoLabel() {
        return noLabel;
    }

    public void setNoLabel(String noLabel) {
        this.noLabel = noLabel;
    }

    public String getYesLabel() {
        return yesLabel;
    }

    public void setYesLabel(String yesLabel) {
        this.yesLabel = yesLabel;
    }

    public String getCancelLabel() {
        return cancelLabel;
    }

    public void setCancelLabel(String cancelLabel) {
        this.cancelLabel = cancelLabel;
    }
}
