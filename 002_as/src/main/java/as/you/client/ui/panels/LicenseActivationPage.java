/*
 * Shows the license state for a serial feature and lets the user either open a web page to request
 * a key or send an activation request. createPanel builds a LicenseFormPanel whose constructor
 * assigns the label and text-field fields, and onResult, stop and the two actions read them
 * afterwards. Results arrive as a SerialInfo plus an integer status: onResult rewrites the status
 * line and the info labels, while handleMessage shows a warning dialog for most of the same
 * statuses. Errors reaching onEventResponse are shown in an error dialog after the superclass has
 * handled them.
 */
package as.you.client.ui.panels;

import as.you.b.b.SerialFeature;
import as.you.like.FileModes;
import as.you.wish.b.Icons;
import as.you.wish.b.LayoutUtils;
import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.util.Environment;
import as.you.wish.util.LicenseValidator;
import as.you.wish.util.Logger;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.i.b.SerialInfo;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * Page for requesting and activating a license.
 */
public class LicenseActivationPage extends SerialFeature
{
	/**
	 * Resolved once when the class loads; requestKeyAction appends its query string to this value.
	 */
	private static final String LICENSE_URL = Strings.getLocalized("license.url"); //$NON-NLS-1$

	/**
	 * These are keys passed to Strings.getLocalized, not the displayed text; onResult picks one
	 * per status code.
	 */
	private static final String VALID_STATUS_TEXT = "NGRemoteSerial.0"; //$NON-NLS-1$
	private static final String EXPIRED_STATUS_TEXT = "NGRemoteSerial.1"; //$NON-NLS-1$
	private static final String NOT_ACTIVATED_STATUS_TEXT = "NGRemoteSerial.28"; //$NON-NLS-1$
	private static final String INVALID_KEY_TEXT = "NGRemoteSerial.2"; //$NON-NLS-1$
	private static final String INVALID_EMAIL_TEXT = "NGRemoteSerial.3"; //$NON-NLS-1$

	/**
	 * Assigned only in the LicenseFormPanel constructor, so they stay null until createPanel runs;
	 * onResult tests statusLabel before touching any of them for that reason.
	 */
	private JLabel statusLabel;
	private JLabel clientLabel;
	private JLabel emailLabel;
	private JLabel idLabel;
	private JTextField keyField;
	private JTextField emailField;

	@Override
	public JComponent createPanel()
	{
		return new LicenseFormPanel();
	}

	@Override
	public Icon getIcon()
	{
		return Icons.getIcon("key");
	}

	/**
	 * Redraws the form from the result and status the superclass currently holds, through the same
	 * path as an incoming result.
	 */
	@Override
	public void stop()
	{
		onResult(getResult(), getStatus());
	}

	/**
	 * A null info clears the client and id labels and shows a fallback status text, while
	 * emailLabel keeps its previous text. In debug mode the status line is left as it is, but the
	 * info labels are still filled.
	 */
	@Override
	protected void onResult(SerialInfo info, int stat)
	{
		if (statusLabel != null)
		{
			if (info != null)
			{
				if (!Environment.isDebugEnabled())
				{
					switch (stat)
					{
					// Status 0 picks its message by the serial field: a null or empty serial shows
					// the invalid-key text, any other value the invalid-email text.
					case 0:
					{
						if (Environment.isNullOrEmpty(info.serial))
						{
							statusLabel.setText(Strings.getLocalized(INVALID_KEY_TEXT));
						}
						else
						{
							statusLabel.setText(Strings.getLocalized(INVALID_EMAIL_TEXT));
						}
						statusLabel.setIcon(Icons.getIcon("Invalid"));
						break;
					}
					case 1:
					{
						// The expiry date is formatted in the default locale's long style, then a
						// closing parenthesis is appended.
						statusLabel.setText(Strings.getLocalized(EXPIRED_STATUS_TEXT) + DateFormat.getDateInstance(DateFormat.LONG).format(info.expiration) + ")");
						statusLabel.setIcon(Icons.getIcon("Invalid"));
						break;
					}
					// Status 2 is the only case here that sets the Valid icon.
					case 2:
					{
						statusLabel.setText(Strings.getLocalized(VALID_STATUS_TEXT) + DateFormat.getDateInstance(DateFormat.LONG).format(info.expiration));
						statusLabel.setIcon(Icons.getIcon("Valid"));
						break;
					}
					case 3:
					{
						statusLabel.setText(Strings.getLocalized(NOT_ACTIVATED_STATUS_TEXT));
						statusLabel.setIcon(Icons.getIcon("Invalid"));
						break;
					}
					// Unknown codes are only logged; the label keeps whatever it showed before.
					default:
					{
						Logger.warning("Unsupported stat=" + stat);
						break;
					}
					}
				}
				clientLabel.setText(info.client);
				emailLabel.setText(info.serial);
				idLabel.setText(info.license);
				// The key field is prefilled from info.client only when it is empty, so text the
				// user has typed is not overwritten.
				if (Environment.isNullOrEmpty(keyField.getText()))
				{
					keyField.setText(info.client);
				}
			}
			else
			{
				clientLabel.setText(null);
				idLabel.setText(null);
				statusLabel.setText(Strings.getLocalized("NGRemoteSerial.4"));
			}
		}
	}

	@Override
	public void onEventResponse(TransactionChannel conn, int code, int seq, ErrorInfo e)
	{
		// Runs the inherited handling first, then shows the ErrorInfo message in a dialog with no
		// parent window.
		super.onEventResponse(conn, code, seq, e);
		MessageDialog.showError(Strings.getLocalized("NGRemoteSerial.20"), Strings.getLocalized("NGRemoteSerial.21") + e.message, Strings.getLocalized("general.ok"), null);
	}

	@Override
	protected void onLoaded()
	{
		// Feeds a locally built AdminMessage2 into onResponse before showing an info dialog over
		// the feature's window.
		onResponse(null, new AdminMessage2(2, 1, 0, null));
		MessageDialog.showInfo(Strings.getLocalized("NGRemoteSerial.22"), Strings.getLocalized("NGRemoteSerial.23"), Strings.getLocalized("general.ok"), getWindow().getWindow());
	}

	@Override
	protected void handleMessage(SerialInfo info, int stat)
	{
		// Statuses 1, 3 and 0 each show their own warning dialog; status 2 has no case, so it
		// reaches default and is only logged.
		switch (stat)
		{
		case 1:
		{
			MessageDialog.showWarning(Strings.getLocalized("NGRemoteSerial.24"), Strings.getLocalized("NGRemoteSerial.25"), Strings.getLocalized("general.ok"), getWindow().getWindow());
			break;
		}
		case 3:
		{
			MessageDialog.showWarning(Strings.getLocalized("NGRemoteSerial.29"), Strings.getLocalized("NGRemoteSerial.30"), Strings.getLocalized("general.ok"), getWindow().getWindow());
			break;
		}
		case 0:
		{
			MessageDialog.showWarning(Strings.getLocalized("NGRemoteSerial.26"), Strings.getLocalized("NGRemoteSerial.27"), Strings.getLocalized("general.ok"), getWindow().getWindow());
			break;
		}
		default:
		{
			Logger.warning("Unsupported status=" + stat);
			break;
		}
		}
	}

	/** Panel with the license status and the request and activation forms. */
	private class LicenseFormPanel extends JPanel
	{
		/**
		 * Creates a new instance of <code>LicenseFormPanel</code>.
		 */
		public LicenseFormPanel()
		{
			super();
			setLayout(new GridBagLayout());
			// The outer GridBagLayout stacks the status label, the key request box, the activation
			// box, the info box and a filler in one column.
			GridBagConstraints gbc = new GridBagConstraints();

			// status panel
			if (Environment.isDebugEnabled())
			{
				// In debug mode the label starts blank and without an icon, which matches onResult
				// skipping the status text in that mode.
				statusLabel = new JLabel("", SwingConstants.LEADING);
			}
			else
			{
				statusLabel = new JLabel(Strings.getLocalized("NGRemoteSerial.5"), Icons.getIcon("Valid"), SwingConstants.LEADING);
			}
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			// These constraints are reused for every outer component: full width, no vertical
			// growth, a 10 px top gap, with only gridy and the filler's fields changed later.
			gbc.insets = new Insets(10, 0, 0, 0);
			add(statusLabel, gbc);

			// form panel
			JPanel panel = new JPanel(new SpringLayout());
			panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getBackground().darker(), 1), Strings.getLocalized("NGRemoteSerial.6")));

			panel.add(new JLabel(Strings.getLocalized("NGRemoteSerial.7"), SwingConstants.TRAILING));
			clientLabel = createLabel();
			panel.add(clientLabel);

			// idLabel is kept out of the visible grid; it only stores the license id that
			// requestKeyAction puts into the URL.
			idLabel = createLabel();

			panel.add(new JLabel(Strings.getLocalized("NGRemoteSerial.9"), SwingConstants.TRAILING));
			emailLabel = createLabel();
			panel.add(emailLabel);

			LayoutUtils.makeCompactGrid(panel, 2, 2, 4, 8, 8, 16);
			// The status label was added with a relative row and landed in row 0; incrementing
			// gridy from 0 places the request, activation, info and filler parts in rows 1, 2, 3
			// and 4.
			gbc.gridy = 0;

			JPanel panelRequestKey = new JPanel(new GridBagLayout());
			panelRequestKey.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getBackground().darker(), 1), Strings.getLocalized("NGRemoteSerial.10")));
			GridBagConstraints gbc1 = new GridBagConstraints();
			gbc1.fill = GridBagConstraints.HORIZONTAL;
			gbc1.gridx = 0;
			gbc1.gridy = 0;
			gbc1.weightx = 1.0;
			gbc1.gridwidth = 2;
			gbc1.anchor = GridBagConstraints.WEST;
			// The instructions take row 0 and span both columns.
			gbc1.insets = new Insets(10, 4, 0, 0);

			JTextArea steps = new JTextArea();
			steps.setOpaque(false);
			steps.setEditable(false);
			steps.setFont(panel.getFont());
			steps.setLineWrap(true);
			steps.setWrapStyleWord(true);
			steps.setText(Strings.getLocalized("NGRemoteSerial.11"));
			panelRequestKey.add(steps, gbc1);
			gbc1.gridy++;

			// After the two increments row 1 holds nothing, so the key label and key field sit in
			// row 2, with the button in row 3 and the note in row 4.
			gbc1.gridy++;
			gbc1.gridwidth = 1;
			gbc1.weightx = 0.0;

			panelRequestKey.add(new JLabel(Strings.getLocalized("NGRemoteSerial.7"), SwingConstants.TRAILING), gbc1);
			gbc1.gridx = 1;
			gbc1.gridy = 2;
			gbc1.weightx = 1.0;
			gbc1.anchor = GridBagConstraints.EAST;
			gbc1.insets = new Insets(10, 4, 0, 20);
			keyField = new JTextField();
			panelRequestKey.add(keyField, gbc1);
			gbc1.gridy++;
			gbc1.insets = new Insets(4, 0, 4, 8);

			// This button gets requestKeyAction as a listener, but it has no text of its own and
			// is created hidden and disabled.
			JButton activateButton = new JButton();
			activateButton.addActionListener(requestKeyAction);
			activateButton.setEnabled(false);
			activateButton.setVisible(false);
			gbc1.fill = GridBagConstraints.NONE;
			panelRequestKey.add(activateButton, gbc1);
			gbc1.gridy++;

			gbc1.gridx = 0;
			gbc1.insets = new Insets(0, 4, 0, 0);
			gbc1.fill = GridBagConstraints.HORIZONTAL;
			gbc1.gridwidth = 2;

			JTextArea more = new JTextArea();
			more.setOpaque(false);
			more.setEditable(false);
			// The note below uses an 11 pt italic variant of the form font.
			more.setFont(panel.getFont().deriveFont(Font.ITALIC, 11f));
			more.setLineWrap(true);
			more.setWrapStyleWord(true);
			more.setText(Strings.getLocalized("NGRemoteSerial.12"));
			panelRequestKey.add(more, gbc1);
			gbc.gridy++;

			add(panelRequestKey, gbc);

			JPanel panelActivate = new JPanel(new GridBagLayout());
			panelActivate.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getBackground().darker(), 1), Strings.getLocalized("NGRemoteSerial.17")));
			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.fill = GridBagConstraints.HORIZONTAL;
			gbc2.gridx = 0;
			gbc2.gridy = 0;
			gbc2.weightx = 0.0;
			gbc2.anchor = GridBagConstraints.WEST;
			gbc2.insets = new Insets(10, 4, 0, 0);
			gbc2.gridwidth = 2;

			steps = new JTextArea();
			steps.setOpaque(false);
			steps.setEditable(false);
			steps.setFont(panel.getFont());
			steps.setLineWrap(true);
			steps.setWrapStyleWord(true);
			steps.setText(Strings.getLocalized("NGRemoteSerial.18"));
			panelActivate.add(steps, gbc2);
			gbc2.gridy++;
			// The email label and field take row 1, and the activation button takes row 2 in the
			// right-hand column.
			gbc2.gridwidth = 1;

			panelActivate.add(new JLabel(Strings.getLocalized("NGRemoteSerial.9"), SwingConstants.TRAILING), gbc2);
			gbc2.gridx = 1;
			gbc2.gridy = 1;
			gbc2.weightx = 1.0;
			gbc2.anchor = GridBagConstraints.EAST;
			gbc2.insets = new Insets(10, 4, 0, 20);
			emailField = new JTextField();
			panelActivate.add(emailField, gbc2);
			gbc2.gridy++;
			gbc2.insets = new Insets(4, 0, 4, 8);

			JButton activateButton1 = new JButton();
			// setAction gives the button its label from activateAction and ties its enabled state
			// to that action.
			activateButton1.setAction(activateAction);
			gbc2.fill = GridBagConstraints.NONE;
			panelActivate.add(activateButton1, gbc2);

			gbc2.fill = GridBagConstraints.HORIZONTAL;

			gbc.gridy++;
			add(panelActivate, gbc);
			gbc.gridy++;
			add(panel, gbc);

			gbc.gridy++;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weighty = 1.0;
			// The empty panel with weighty 1 absorbs any extra height, which keeps the boxes at
			// the top.
			add(new JPanel(), gbc);
		}

		/** Opens the license URL, to request a key. */
		private Action requestKeyAction = new AbstractAction(Strings.getLocalized("NGRemoteSerial.13"))
		{
			// The trimmed key is checked with LicenseValidator; on success the browser opens the
			// license URL with the id label and the key as query values, so id 42 and key ABC give
			// "?cid=42&clientid=ABC". An invalid key shows an error dialog and opens nothing.
			public void actionPerformed(ActionEvent e)
			{
				String key = keyField.getText().trim();
				// perform sanity checks
				if (key == null | !LicenseValidator.isValid(key))
				{
					MessageDialog.showError(Strings.getLocalized("NGRemoteSerial.14"), Strings.getLocalized("NGRemoteSerial.15"), Strings.getLocalized("general.ok"), getPanel());
					return;
				}
				String id = idLabel.getText();
				String url = LICENSE_URL + "?cid=" + id + "&clientid=" + key;
				FileModes.openUrl(url);
			}
		};

		/** Sends the activation request. */
		private Action activateAction = new AbstractAction(Strings.getLocalized("NGRemoteSerial.19"))
		{
			public void actionPerformed(ActionEvent e)
			{
				// The client comes from the key field, not the email field, and a key that fails
				// LicenseValidator stops here before anything is sent.
				SerialInfo si = new SerialInfo();
				si.client = keyField.getText().trim();

				if (si.client == null | !LicenseValidator.isValid(si.client))
				{
					MessageDialog.showError(Strings.getLocalized("NGRemoteSerial.14"), Strings.getLocalized("NGRemoteSerial.15"), Strings.getLocalized("general.ok"), getPanel());
					return;
				}

				si.serial = emailField.getText();
				if (si.serial != null)
				{
					// The email is trimmed and lower-cased before sending, so " AbC " becomes
					// "abc". Navigation is locked only after the request.
					si.serial = si.serial.trim().toLowerCase();
					sendRequest(si);
					getWindow().lockNavigation();
				}
			}
		};

		/** Creates an italic label for a license value. */
		private JLabel createLabel()
		{
			JLabel label = new JLabel();
			// Derives an italic variant of the label's default font, keeping its size.
			label.setFont(label.getFont().deriveFont(Font.ITALIC));
			return label;
		}
	}
}
