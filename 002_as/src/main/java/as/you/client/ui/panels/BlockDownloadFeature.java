package as.you.client.ui.panels;

import app.killer.KillerConstants;
import app.killer.profile.BlockDownProfile;
import info.clearthought.layout.TableLayout;
import as.you.wish.localization.Strings;
import as.you.wish.words.FlagList;
import as.you.wish.words.MimeTypes;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.admin.TransactionChannel.ResponseHandler;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.b.Icons;
import as.you.wish.b.MessageDialog;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class BlockDownloadFeature extends ItemStore<BlockDownProfile> implements KillerConstants, ResponseHandler
{
	private static final int COLUMNS = 3;
	private static final int ROW_HEIGHT = 33;
 	private static int COLUMN_WIDTH = 333; 

	private static final String DESCRIPTION = Strings.getLocalized("NGBlockDownFeature.0") + Strings.getLocalized("NGBlockDownFeature.1");

	private static String osExplanation;

	private JButton saveButton;

	private BlockSettingsPanel settingsPanel;

	private int selectedIndex;

	static
	{
		// COLUMN_WIDTH is not final because each supported OS overrides it. Any other OS keeps 333
		// and leaves osExplanation null.
		switch (NativeLoader.getOSType())
		{
			case MacOS:
				COLUMN_WIDTH = 204;
				osExplanation = Strings.getLocalized("general.account.create.explains.macos") + Strings.getLocalized("general.account.create.advice");
				break;
			case Win32:
				COLUMN_WIDTH = 189;
				osExplanation = Strings.getLocalized("general.account.create.explains.windows") + Strings.getLocalized("general.account.create.advice");
				break;
			default:
				Logger.warning("Unsupported OS Type=" + NativeLoader.getOSType());
				break;
		}
	}

	@Override
	public String getTitle()
	{
		return Strings.getLocalized("NGBlockDownFeature.title");
	}

	@Override
	public String getDescription()
	{
		return Strings.getLocalized("NGBlockDownFeature.description");
	}

	@Override
	public Icon getIcon()
	{
		return Icons.getIcon("blocker");
	}

	public void updateList(List<BlockDownProfile> users, final int selected)
	{
		list = users;
		// Before createPanel runs only the list is stored; the widgets are filled once the panel
		// exists.
		if (null != settingsPanel)
		{
 			// The widget update is deferred to the Swing event thread, while list itself is
 			// replaced at once.
 			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					settingsPanel.setItems(list, selected);
					saveButton.setEnabled(list != null);
				}
			});
		}
	}

	@Override
	public JComponent createPanel()
	{
		if (null != settingsPanel)
		{
			return settingsPanel;
		}

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		settingsPanel = new BlockSettingsPanel();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0.3;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		JTextArea note = new JTextArea();
		note.setOpaque(false);
		note.setEditable(false);
		note.setFont(panel.getFont());
		note.setLineWrap(true);
		note.setWrapStyleWord(true);
		note.setText(DESCRIPTION);
		panel.add(note, c);

		c.gridy++;
		c.weighty = 1;
		panel.add(settingsPanel, c);

		c.gridy++;
		c.weighty = 1;
		note = new JTextArea();
		note.setOpaque(false);
		note.setEditable(false);
		note.setFont(panel.getFont());
		note.setLineWrap(true);
		note.setWrapStyleWord(true);
		note.setText(osExplanation);
		panel.add(note, c);

		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		saveButton = new JButton(Strings.getLocalized("general.save"));
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (list != null)
				{
					try
					{
						settingsPanel.save();
						byte[] data = ObjectWriter.toBytes(items);
						// Type 28 with code 2 saves; the reply comes back through onResponse as
						// return code 2.
						AdminMessage message = new AdminMessage(28, 2, 0, data);
						sendMessage(message, BlockDownloadFeature.this);
						getWindow().lockNavigation();
					}
					catch (Exception ee)
					{
						MessageDialog.showError(Strings.getLocalized("general.error.settings.title"), Strings.getLocalized("general.error.settings.description"), Strings.getLocalized("general.ok"), getPanel());
						Logger.logException(ee);
					}
				}
			}
		});
		saveButton.setOpaque(false);
		bottomPanel.add(saveButton);
		panel.add(bottomPanel, c);

		// Sent after settingsPanel is assigned, so the response can call updateList and reach the
		// panel.
		sendMessage(new AdminMessage(28, 1, 0, null), this);

		return panel;
	}

	public void onEventResponse(TransactionChannel channel, int target, int code, ErrorInfo error)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				getWindow().unlockNavigation();
			}
		});
		MessageDialog.showError(Strings.getLocalized("general.error.settings.title"), Strings.getLocalized("general.error.settings.description"), Strings.getLocalized("general.ok"), getPanel());
		Logger.warning("Undefined error while setting download blocking");
	}

	public void onResponse(TransactionChannel channel, AdminMessage message)
	{
		// Only type 28 messages belong to this feature; return code 1 answers the load request and
		// 2 answers the save.
		if (28 != message.getType())
		{
			return;
		}

		switch (message.getReturnCode())
		{

			// The payload is a list: element 0 is the default key and element 1 is the
			// key-to-profile map. A null map leaves the current state untouched.
			case 1:
				try
				{
					List<Serializable> list = (List<Serializable>) ObjectReader.readObject(message.getPayload());
					defaultKey = (String)list.get(0);
					Map<String, BlockDownProfile> items = (Map<String, BlockDownProfile>)list.get(1);
					if (null != items)
					{
						this.items = new TreeMap<String, BlockDownProfile>(items);
						List<BlockDownProfile> list2 = getAll();
						BlockDownProfile current = getCurrent();
						// With no current profile, one is created for the default key, so the
						// panel always has an entry to show.
						if(current==null)
						{
						  current=createItem(defaultKey);
						  list2.add(current);
						  this.items.put(defaultKey, current);
						}
						
						int index=list2.indexOf(current);

						// indexOf returns -1 when the profile is missing; that case and 0 both
						// select the first entry.
						updateList(list2, index>0?index:0);
					}
				}
				catch (IOException e)
				{
					Logger.logException(e);
				}
				break;

			case 2:
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						saveButton.setEnabled(list != null);
						getWindow().unlockNavigation();
					}
				});
				MessageDialog.showInfo(Strings.getLocalized("general.save.settings.title"), Strings.getLocalized("general.save.settings.description"), Strings.getLocalized("general.ok"), getPanel());
				break;

		}
	}

	private String repeat(String str, int i)
	{
		String ret = "";
		// the loop starts at i and runs while c > i, so the result is always empty
		for (int c = i; c > i; --c)
		{
			ret += str;
		}
		return ret;
	}

	public class BlockSettingsPanel extends JPanel
	{
		private JPanel gridPanel;
		private JCheckBox enableCheckBox;
		private JComboBox userComboBox;
		private List<JCheckBox> checkBoxes;
		private BlockDownProfile currentEntry;

		public BlockSettingsPanel()
		{
			super(new GridBagLayout());
			buildUi();
		}

		/**
		 * Rebuilds items from the keys it held before the call. A key is kept only if its
		 * profile's name is found in list. The entry for the user selected in the combo box is
		 * replaced by the edited profile.
		 */
		public void save()
		{
			Map<String, BlockDownProfile> checkList = new TreeMap<String, BlockDownProfile>();
			checkList.putAll(items);
			items.clear();
			FlagList updatedBlockDownKeys = new FlagList();
			// Assumes one checkbox per registered option, in the same order as buildCheckBoxes
			// created them.
			for (int i = 0; i < MimeTypes.EXTENSION_GROUPS.size(); i++)
			{
				updatedBlockDownKeys.appendBit(checkBoxes.get(i).isSelected());
			}
			String userName = (String) userComboBox.getSelectedItem();
			final BlockDownProfile modified = new BlockDownProfile(userName, enableCheckBox.isSelected(), updatedBlockDownKeys, updatedBlockDownKeys.size());
			for (String key : checkList.keySet())
			{
				for (BlockDownProfile user : list)
				{
					if (checkList.get(key).getName().equals(user.getName()))
					{
 						items.put(key, user.getName().equals(userName) ? modified : user);
 					}
				}
			}
		}

		public void setItems(final List<BlockDownProfile> list, final int index)
		{
			BlockDownloadFeature.this.list = list;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// An out-of-range index shows the first entry but leaves the combo box
					// selection as it was.
					if (BlockDownloadFeature.this.list != null && BlockDownloadFeature.this.list.size() > 0)
					{
						if (index >= 0 && index < BlockDownloadFeature.this.list.size())
						{
							userComboBox.setSelectedIndex(index);
							showEntry(index);
						}
						else
						{
							showEntry(0);
						}
					}
				}
			});
		}

		private void showEntry(int index)
		{
			currentEntry = list.get(index);
			selectedIndex = index;
			// checkBoxes must hold at least blockDownCount boxes.
			for (int i = 0; i < currentEntry.blockDownCount; i++)
			{
				checkBoxes.get(i).setSelected(currentEntry.blockDownKeys.getBit(i));
			}
			enableCheckBox.setSelected(currentEntry.useBlockDown);
			setCheckBoxesEnabled(currentEntry.useBlockDown);
		}

		/**
		 * Folds the checkbox states into the profile that was shown before the switch
		 * (selectedIndex still holds its index), then shows the newly chosen one. The combo box
		 * order must match the list order for both indexes to refer to the same profiles.
		 */
		private void applyUserChange(int selected)
		{
			List<BlockDownProfile> oldList = new ArrayList<BlockDownProfile>();
			oldList.addAll(list);
			list.clear();
			FlagList newDownKeys = new FlagList();

			for (int i = 0; i < MimeTypes.EXTENSION_GROUPS.size(); i++)
			{
				newDownKeys.appendBit(checkBoxes.get(i).isSelected());
			}

 			// The combo box shows the default profile under its localized label, but profiles
 			// store the untranslated key, so the label is mapped back before names are compared.
 			String selectedProfile = userComboBox.getItemAt(selected).equals(Strings.getLocalized("general.default")) ? "general.default" : (String) userComboBox.getItemAt(selected);
			BlockDownProfile currentProfile = new BlockDownProfile(selectedProfile, enableCheckBox.isSelected(), newDownKeys, MimeTypes.EXTENSION_GROUPS.size());

			// Rebuilds the list in its old order, swapping in the new profile where the name
			// matches.
			for (BlockDownProfile item : oldList)
			{
				if (item.getName().equals(selectedProfile))
				{
					list.add(currentProfile);
				}
				else
				{
					list.add(item);
				}
			}

			showEntry(userComboBox.getSelectedIndex());
		}

		private JComponent buildCheckBoxes()
		{
			int total = MimeTypes.EXTENSION_GROUPS.size();
			// Example: 7 options give 7/3 + 1 = 3 rows, and 6 options give 2 rows.
			int rows = (total / COLUMNS) + (total % COLUMNS == 0 ? 0 : 1);
			int count = 0;
			double[] coll = new double[COLUMNS];
			double[] rowl = new double[rows];
			for (int i = 0; i < COLUMNS; i++)
			{
				coll[i] = COLUMN_WIDTH;
			}
			for (int i = 0; i < rows; i++)
			{
				rowl[i] = ROW_HEIGHT;
			}
			
			double[][] sizes = {coll, rowl};

			JPanel gridPanel = new JPanel(new TableLayout(sizes));

			checkBoxes = new ArrayList<JCheckBox>();
			JCheckBox checkBox[] = new JCheckBox[total];
 			for (String key : MimeTypes.EXTENSION_GROUPS.keySet())
			{
				// The first character of each option key is dropped for the label.
				checkBox[count] = new JCheckBox(key.substring(1));
				checkBox[count].setEnabled(false);
				checkBox[count].setAlignmentX(0.1f);
				checkBox[count].setBackground(count % 2 == 0 ? new Color(0xe8e8e8) : new Color(0xfbfbfb));
 				String tip = Strings.getLocalized("NGBlockDownFeature.3");
				String names[] = MimeTypes.EXTENSION_GROUPS.get(key).split(":");
 				for (String name : names)
				{
					if (!name.endsWith("exe.ashx"))
					{
						tip += name + ", ";
					}
				}
				// Cuts the trailing ", " left by the loop above.
				checkBox[count].setToolTipText(tip.substring(0, tip.length() - 2));
				checkBoxes.add(checkBox[count]);
				++count;
			}

			count = 0;
			for (int r = 0; r < rows; r++)
			{
				for (int c = 0; c < COLUMNS; c++) 
				{
					if (c < total && count<total)
					{
						JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
						panel.setAlignmentX(0.1f);
						panel.setBackground(count % 2 == 0 ? new Color(0xe8e8e8) : new Color(0xfbfbfb));
						// A top edge only on the first row and a left edge only on the first
						// column, so neighbouring cells share a single line. The 3 here matches
						// COLUMNS.
						panel.setBorder(BorderFactory.createMatteBorder(count<3?1:0, count%3==0?1:0, 1, 1, Color.black));

						panel.add(new JLabel(repeat(" ", 15)));
						panel.add(checkBox[count++]);

						// TableLayout places each cell by a "column, row" string.
						gridPanel.add(panel, ((Integer) c).toString() + ", " + ((Integer) r).toString());
					}
				}
			}

			// More than three full rows of three options are wrapped in a scroll pane.
			if (total > 9)
			{
				JScrollPane scroll = new JScrollPane(gridPanel);
				scroll.setBorder(null);
				return scroll;
			}

			return gridPanel;
		}

		private void setCheckBoxesEnabled(boolean enabled)
		{
			gridPanel.setEnabled(enabled);
			for (JCheckBox checkBox : checkBoxes)
			{
 				checkBox.setEnabled(enabled);
			}
		}

		private void buildUi()
		{
			GridBagConstraints c = new GridBagConstraints();

			userComboBox = new JComboBox(NGProfileFeature.getProfileNamesModel());
			userComboBox.setEditable(false);
			userComboBox.setFont(getFont().deriveFont(13f));
			userComboBox.setOpaque(false);

			JPanel userPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			userPanel.add(new JLabel(Strings.getLocalized("general.user")));

			userComboBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// setSelectedIndex in setItems also fires this listener; before the first
					// showEntry currentEntry is null, so nothing is applied.
					if (list != null && currentEntry != null)
					{
						applyUserChange(selectedIndex);
					}
				}
			});

			userPanel.add(userComboBox);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(userPanel, c);

			JPanel enablePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			enablePanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));
			enablePanel.setBackground(new Color(0xfbfbfb));
			enableCheckBox = new JCheckBox(Strings.getLocalized("NGBlockDownFeature.2"));
			enableCheckBox.setOpaque(false);
			enableCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setCheckBoxesEnabled(enableCheckBox.isSelected());
				}
			});
			enablePanel.add(enableCheckBox);

			c.gridy++;
			c.insets = new Insets(0, 0, 5, 0);
			c.fill = GridBagConstraints.HORIZONTAL;
			add(enablePanel, c);

			JPanel checkBoxPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			// This field is the BorderLayout wrapper that setCheckBoxesEnabled toggles, not the
			// local grid built in buildCheckBoxes.
			gridPanel = new JPanel(new BorderLayout());
			gridPanel.add(buildCheckBoxes(), BorderLayout.CENTER);
			checkBoxPanel.add(gridPanel);
			c.gridy++;
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			add(checkBoxPanel, c);
		}
	}
}
