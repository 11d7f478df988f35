package as.you.b.c.e;

import as.you.wish.b.BaseDialog;
import as.you.wish.b.Icons;
import as.you.wish.localization.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI view.
 */
public class QuestionWindow extends BaseDialog {

    private JTextField answerField; // Field for focus purposes
    private String answer; // User's answer

    /** @see as.you.wish.b.BaseDialog#updateTitle() */
    @Override
    protected void updateTitle() {
        dialog.setTitle(Strings.getLocalized("NGQuestionWindow.title")); //$NON-NLS-1$
        super.updateTitle();
    }

    /*
     * (non-Javadoc)
     * @see as.you.wish.b.BaseDialog#getIcon()
     */
    @Override
    public ImageIcon getIcon() {
        return Icons.getIcon("Security"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see as.you.wish.b.BaseDialog#getTitle()
     */
    @Override
    protected String getTitle() {
        return Strings.getLocalized("NGQuestionWindow.1") + PasswordChecker.getPasswordSource(); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see as.you.wish.b.BaseDialog#createContent()
     */
    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new BorderLayout());

        JLabel instructionsLabel = new JLabel(Strings.getLocalized("NGQuestionWindow.0")); //$NON-NLS-1$
        instructionsLabel.setPreferredSize(new Dimension(0, 25));
        panel.add(instructionsLabel, BorderLayout.NORTH);

        answerField = new JTextField();
        panel.add(answerField, BorderLayout.CENTER);

        return panel;
    }

    /** @see as.you.wish.b.BaseDialog#onOk() */
    @Override
    protected void onOk() {
        // Keep the answer to retrieve it later. The answer is only null when
        // the user cancels the dialog.
        answer = answerField.getText();
        if (null == answer) answer = ""; //$NON-NLS-1$

        // Hide this dialog but don't dispose it yet. Someone else will retrieve
        // key entered by user and will dispose this dialog.
        dialog.setVisible(false);
    }

    /** @see as.you.wish.b.BaseDialog#onCancel() */
    @Override
    protected void onCancel() {
        // Nullify the answer
        answer = null;
        close();
    }

    /*
     * (non-Javadoc)
     * @see as.you.wish.b.BaseDialog#getOkLabel()
     */
    @Override
    protected String getOkLabel() {
        return Strings.getLocalized("general.continue"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see as.you.wish.b.BaseDialog#getCancelLabel()
     */
    @Override
    protected String getCancelLabel() {
        return Strings.getLocalized("general.cancel"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see as.you.wish.b.BaseDialog#onOpened()
     */
    @Override
    protected void onOpened() {
        super.onOpened();
        answerField.requestFocus();
    }

    public String getAnswer() {
        return answer;
    }

}
