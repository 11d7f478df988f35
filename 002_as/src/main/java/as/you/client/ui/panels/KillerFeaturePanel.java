/*
 * Builds a settings panel that, for each user profile, keeps a list of application paths and an
 * on/off switch for blocking them. createPanel builds the widgets and sends a request over the
 * transaction channel. onResponse unpacks the reply on the Swing thread into items and list, and
 * setProfiles and selectProfile copy the chosen profile into the checkbox and the file list model.
 * Switching profiles folds the shown paths back into list through saveProfileChange, while the
 * Save action rebuilds items from list and sends them serialized. fileModel is the state shared by
 * the Add and Remove buttons, the renderer and both save paths.
 */
package as.you.client.ui.panels;

import app.killer.KillerConstants;
import app.killer.profile.BlockAppsProfile;
import as.you.like.AdminUtil;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.words.LineList;
import as.you.wish.localization.Strings;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.b.Icons;
import as.you.wish.b.MessageDialog;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.common.util.NativeLoader.OSType;
import as.you.wish.f.c.PlistParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;

/**
 * Settings page listing the applications blocked for each user profile.
 * 
 */
public class KillerFeaturePanel extends ItemStore<BlockAppsProfile> 
implements KillerConstants, TransactionChannel.ResponseHandler {
	
	  /**
	   * Operating system the panel runs on.
	   */
	  private static OSType osType;
	  private static final String TITLE_KEY = "NGKillerFeature.title";
	  /**
	   * Index of the profile last loaded by selectProfile; the combo listener passes it to
	   * saveProfileChange, so edits are stored under the profile being left rather than the one
	   * just picked.
	   */
	  private int selectedIndex;
	  /**
	   * Indices that were selected in fileList when it lost focus. Clicking Remove moves focus to
	   * the button, and focusLost clears the live selection, so removeSelectedFiles reads this
	   * copy instead.
	   */
	  private int[] savedSelection;
      /**
       * Kept as a field so the save reply and the error callback can re-enable it after a save
       * round trip.
       */
      private JButton saveButton; 

	static {
		// osType is always null when the class initialises, so the platform is queried once;
		// getDisplayName reads this cached value, while other methods query NativeLoader again.
		if (osType == null) {
			osType = NativeLoader.getOSType();
		}
	}
	
	@Override
	public String getTitle() {
		return Strings.getLocalized(TITLE_KEY);
	}
	
	@Override
	public String getDescription () {
	   return Strings.getLocalized ("NGKillerFeature.description");
    }
	   
    @Override
    public Icon getIcon () {
        return Icons.getIcon("killer");
    }
	/**
	 * Its model comes from NGProfileFeature, and the code uses a combo position directly as an
	 * index into list.
	 */
	private JComboBox profileCombo;
	private JList fileList;
	/**
	 * Holds full path strings; Add, Remove, the renderer, selectProfile and both save paths all
	 * read or rewrite it.
	 */
	private DefaultListModel fileModel;
	/**
	 * Built once at class load by joining two localized strings, so it uses the language active at
	 * that moment.
	 */
	private static final String description = 
        Strings.getLocalized ("NGKillerFeature.0")
        + Strings.getLocalized ("NGKillerFeature.1");
	/**
	 * Lays out four rows in one grid-bag column, advancing cons.gridy for each: explanation text,
	 * the profile area, account advice and the Save button. It ends by sending the request that
	 * fills the profiles.
	 */
	@Override
	public JComponent createPanel() {
	    JPanel panel = new JPanel(new GridBagLayout());
	    GridBagConstraints cons = new GridBagConstraints();
	    cons.gridx = 0;
	    cons.gridy = 0;
	    cons.weightx = 1.0;
	    cons.weighty = 0.0;
	    cons.fill = GridBagConstraints.BOTH;
	    cons.anchor = GridBagConstraints.NORTHWEST;
	    // First create the top panel
	    JTextArea explainLabel = new JTextArea();
		explainLabel.setOpaque (false);
	    explainLabel.setEditable(false);
	    explainLabel.setFont(panel.getFont());
	    explainLabel.setLineWrap(true);
	    explainLabel.setWrapStyleWord(true);
	    explainLabel.setText(description);
	    panel.add(explainLabel, cons);
		
	    // Now create the middle panel with profiles, checkbox, and file list
	    JPanel middlePanel = new JPanel(new GridBagLayout());
	    GridBagConstraints gbc = new GridBagConstraints();
	    // The combo shows localized profile names, and the default profile appears under the text
	    // for "general.default", which both save paths map back to the key.
	    profileCombo = new JComboBox(NGProfileFeature.getProfileNamesModel());// profile names
	    profileCombo.setEditable(false);
	    profileCombo.setFont(middlePanel.getFont().deriveFont(13f));
	    profileCombo.setOpaque (false);
	    
	    // Profile selector
	    JPanel comboPanels = new JPanel(new FlowLayout(FlowLayout.LEFT));
		comboPanels.add(new JLabel(Strings.getLocalized("general.user")));
		// Runs when the combo selection changes. It stores the checkbox and file list into the
		// previous profile, then saveProfileChange reloads the new one. It is skipped until a
		// reply has set list and selectProfile has set currentProfile.
		profileCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (list != null && currentProfile != null) {
					saveProfileChange(selectedIndex);
				}
			}
		});
		comboPanels.add(profileCombo);
		
	 	gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.weightx = 1.0;
	    gbc.weighty = 0.0;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    middlePanel.add(comboPanels, gbc);
	 	JPanel entryPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	    
	 	entryPanel.setBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.black));
	    entryPanel.setBackground(new Color(0xfbfbfb));
	    useBlockAppsCheckBox = new JCheckBox(Strings
	            .getLocalized("NGKillerFeature.4"));
	    useBlockAppsCheckBox.setOpaque (false);
	    // Writes the flag straight into the list entry at the combo's current position. It then
	    // enables or disables the list and the Add button to match.
	    useBlockAppsCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (list != null) {
					list.get(profileCombo.getSelectedIndex())
						 .useBlockApps = useBlockAppsCheckBox.isSelected ();
				}
				setControlsEnabled(useBlockAppsCheckBox.isSelected());
			}
		});
		
	    entryPanel.add (useBlockAppsCheckBox);
	    gbc.gridy++;
	    gbc.insets = new Insets(0, 0, 5, 0);
	    middlePanel.add(entryPanel, gbc);
	    
	    fileModel = new DefaultListModel();
	    fileList = new JList(fileModel);
	    fileList.setBackground(new Color(0xfbfbfb));
	    fileList.addListSelectionListener(new ListSelectionListener () {

            public void valueChanged(ListSelectionEvent ev) {
                if (!ev.getValueIsAdjusting()) {
                    // Remove is enabled whenever the model has entries once the selection settles,
                    // even if nothing is selected; removeSelectedFiles copes with an empty
                    // savedSelection by doing nothing.
                    if (fileModel.isEmpty()) {
                        removeButton.setEnabled(
                                false);
                    } else {
                        removeButton.setEnabled(
                                true);
                    }
                }
            }});
	   fileList.addFocusListener(new FocusListener() {
           public void focusGained(FocusEvent arg0) {
           }
           // Runs before the Remove button's action, because the click takes focus first. This
           // keeps the indices that the action needs.
           public void focusLost(FocusEvent arg0) {
                   // Keep the selection for the Remove button
                   savedSelection = fileList.getSelectedIndices();
                   // Remove any selection
                   fileList.clearSelection();
           }
   	    });

	    fileList.setCellRenderer(new FileCellRenderer());
	    // Several separate ranges may be selected; getSelectedIndices returns them in ascending
	    // order, which the descending removal loop relies on.
	    fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    fileList.setLayoutOrientation(JList.VERTICAL);
	    fileList.setSelectionBackground(new Color(0xff6464));
	    fileList.setVisible(true);
	    JScrollPane listScroller = 
	        new JScrollPane(fileList, 
	                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	    listScroller.setBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.black));
	    // A width of 0 leaves the width to the grid bag's horizontal fill; only the 120-pixel
	    // height matters.
	    listScroller.setPreferredSize(new Dimension(0, 120));
	    JPanel listAndButtons = new JPanel(new BorderLayout());
	    listAndButtons.add(listScroller, BorderLayout.CENTER);
	    listAndButtons.add(createButtonPanel(), BorderLayout.SOUTH);
	    gbc.gridy++;
	    gbc.weighty = 1.0;
	    gbc.fill = GridBagConstraints.BOTH;
	    middlePanel.add(listAndButtons, gbc);
	    cons.gridy++;
	    cons.weighty = 1.0;
	    panel.add(middlePanel, cons);
	    
	    //Third panel: account advice
	    JTextArea accountAdvice = new JTextArea();
	    accountAdvice.setOpaque (false);
	    accountAdvice.setEditable(false);
	    accountAdvice.setFont(panel.getFont());
	    accountAdvice.setLineWrap(true);
	    accountAdvice.setWrapStyleWord(true);
	    // getAccountAdvice gives null on platforms other than Windows and macOS, and setText(null)
	    // leaves the area empty.
	    accountAdvice.setText(getAccountAdvice());
	    cons.gridy++;
	    cons.weighty = 1.0;
	    panel.add(accountAdvice, cons);
	    
	    // Global buttons
	    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    // The button takes its behaviour from saveAction, and the next line replaces the text with
	    // the localized label.
	    saveButton = new JButton(saveAction);
	    saveButton.setText(Strings.getLocalized("general.save"));
	    saveButton.setEnabled(true);
	    saveButton.setOpaque (false);
	    buttonPanel.add(saveButton);
	    cons.gridy++;
	    cons.weighty  = 0.0;
	    cons.fill = GridBagConstraints.HORIZONTAL;
	    panel.add(buttonPanel, cons);
	    // Request the blocked applications of all profiles
	    sendMessage(
               new AdminMessage2(27,
                        1,
                        0, null), this);
	    // The request sent above is answered in onResponse. Until then list is null, so the combo
	    // listener skips saving, the checkbox only toggles the controls, and Save does nothing.
	    return panel;
	}
	
	
	/**
	 * Creates the panel holding the Add and Remove buttons.
	 */
	   private JPanel createButtonPanel () {
	        // Add starts disabled and is enabled only by setControlsEnabled once a loaded profile
	        // has blocking switched on. Remove waits for entries and a selection.
	        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	        addButton = new JButton(Strings.getLocalized("NGKillerFeature.5"));
	        addButton.setEnabled(false);
	        addButton.setOpaque(false);
	        addButton.addActionListener(addListener);
	        removeButton = new JButton(Strings.getLocalized("NGKillerFeature.6"));
	        removeButton.setEnabled(false);
	        removeButton.setOpaque (false);
	        removeButton.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent ev) {
	                removeSelectedFiles();
	            }
	        });
	        buttonPanel.add(addButton);
	        buttonPanel.add(removeButton);
	        return buttonPanel;
	    }
	   private JButton addButton;
	    private JButton removeButton;
	    /* Just what the names suggest, these are the "Add" and "Remove" buttons */
	    private ActionListener addListener = new ActionListener() {

	        // Shows a native load dialog and adds the chosen full path only if it is not already
	        // listed and its extension suits the platform, ignoring case. On Windows that means
	        // .exe, .msi or .com; on macOS it means .app, .pkg or .mpkg. Other platforms accept
	        // nothing and show the rejection message. For example, "C:\Tools\" plus "Run.EXE"
	        // passes and "C:\Tools\Run.EXE" is added. If the dialog is cancelled, getFile returns
	        // null and nothing happens.
	        @SuppressWarnings("synthetic-access")
	        public void actionPerformed(ActionEvent ev) {
	            // Select the file or application
	            FileDialog dialog = 
	                new FileDialog(getPanel(), 
	                        Strings.getLocalized("NGKillerFeature.7"),
	                        FileDialog.LOAD);
	            // Opens in the platform's program folder; see getDefaultDirectory for the value
	            // used on each platform.
	            dialog.setDirectory(getDefaultDirectory());
	            dialog.setEnabled(true);
	            dialog.setResizable(false);
	            configureFileDialog(dialog);
	            // A FileDialog is modal, so this call blocks until the user picks a file or
	            // cancels, and the two reads below see the result.
	            dialog.setVisible(true);
	            String selectedFile = dialog.getFile();
	            String selectedDir = dialog.getDirectory();
	            // Add the file/application
	            if (selectedFile != null) {
	                // The duplicate test compares exact strings, so the same file written with
	                // different case or path form counts as new.
	                if (!containsFile(selectedDir + selectedFile)) {
	                    if ( (  NativeLoader.getOSType() == OSType.Win32 //WINDOWS file TYPE handling
	                            && (selectedFile.toLowerCase().endsWith(".exe")
	                                    || selectedFile.toLowerCase().endsWith(".msi")
	                                    || selectedFile.toLowerCase().endsWith(".com")
	                                    )
	                                )
	                            || (NativeLoader.getOSType() == OSType.MacOS //MAC OS BUNDLE TYPE handling
	                                    && (selectedFile.toLowerCase().endsWith(".app")
	                                            || selectedFile.toLowerCase().endsWith(".pkg")
	                                            || selectedFile.toLowerCase().endsWith(".mpkg")
	                                            )
	                                        )
	                                    )
	                    {
	                        fileModel.addElement(selectedDir + selectedFile);
	                    } else { 
                                MessageDialog.showInfo(
                                        Strings.getLocalized (
                                                "NGKillerFeature.2"),
                                        Strings.getLocalized (
                                                "NGKillerFeature.3"),
                                        Strings.getLocalized (
                                                "general.ok"),
                                        getPanel());
	                    }
	                } else {   // Already listed.
	                    MessageDialog.showInfo(
                                Strings.getLocalized (
                                        "NGKillerFeature.8"),
                                Strings.getLocalized (
                                        "NGKillerFeature.9a"),
                                Strings.getLocalized (
                                        "general.ok"),
                                getPanel());
	                }
	            }    // file/app == null.  Canceled.  Do nothing.                
	        }
	    };
	    
	    /**
	     * On macOS it filters the listing to .app, .mpkg and .pkg names; unlike the check in
	     * addListener, this filter is case-sensitive. On Windows it puts a wildcard pattern in the
	     * file-name field instead of installing a filter. Other platforms get neither.
	     */
	    private void configureFileDialog(FileDialog dialog) {
	        switch(NativeLoader.getOSType()) 
	        {
	            case MacOS:
	            dialog.setFilenameFilter(
	                    // Accept application bundles and installer packages
	                    new FilenameFilter() {                
	                        public boolean accept(File file, String name) {
	                            return name.endsWith(".app") || 
	                                name.endsWith(".mpkg") || 
	                                name.endsWith(".pkg");
	                        }});
	               break;
	            
	            case Win32:
	        	    //WINDOWS file TYPE handling
	                dialog.setFile("*.exe;*.msi;*.com");
	                break;

	            default:
	                break;
	        }
	    }

	    
	    /**
	     * Returns /Applications on macOS, the ProgramFiles environment value on Windows, and the
	     * user's home directory elsewhere. The environment value is passed on as is, even when
	     * that variable is absent.
	     */
	    private String getDefaultDirectory() {
	        String directory;
	        switch(NativeLoader.getOSType()) {
	                case MacOS: //MAC OS BUNDLE TYPE HANDLING
	                    directory = "/Applications";
	                    break;
	                
	                case Win32: //WINDOWS file TYPE handling
	                    directory = System.getenv("ProgramFiles");
	                    break;
	                
	                default:
                        // Fall back to the current user's home directory
                        directory = System.getProperty("user.home");
	            }
	        return directory;
	    }
	    
	    /**
	     * Uses the model's equals-based lookup, so only an identical path string is a match.
	     */
	    private boolean containsFile(String filePath) {
	        boolean result = false;
	        result = fileModel.contains(filePath);
	        return result;
	    }
	    
	    /**
	     * Asks for confirmation, listing the bare file names of the rows saved at focus loss, with
	     * singular or plural wording chosen by the count, and removes them only if the user
	     * confirms.
	     */
	    private void removeSelectedFiles() { 
	        int[] selectedIndices = savedSelection;
	        
	        if (selectedIndices != null && selectedIndices.length > 0) {
	            String text = ""; // Prepare some text for a confirmation message
	            String eol = System.getProperty("line.separator", "\r\n");
	            text += eol;
	            for (int i: selectedIndices) {
	                String filePath = (String) fileModel.getElementAt(i);
	                // With no separator in the path, lastIndexOf gives -1 and the +1 makes the
	                // whole path the shown name.
	                String file = filePath.substring(filePath.lastIndexOf(
	                        System.getProperty("file.separator")) + 1);
	                text += "\t- " + file + eol;
	            }
	            String pref = Strings.getLocalized("NGKillerFeature.11") + " "; 
	            String d;
	            if (selectedIndices.length == 1) {
	            d = pref + Strings.getLocalized("NGKillerFeature.12");
	            } else {
	            d = pref + Strings.getLocalized("NGKillerFeature.13"); 
	            }
	            	String details = d + " " + Strings.getLocalized("NGKillerFeature.14");
	            if (MessageDialog.confirm(
	                    Strings.getLocalized("NGKillerFeature.10"),
	                    details + text, getPanel())) {
	                // Removing from the highest index down keeps the lower indices valid. With
	                // indices [1, 3], row 3 goes first; removing row 1 first would shift old row 3
	                // to 2.
	                for (int i = selectedIndices.length - 1; i >= 0; i--) {
	                    fileModel.removeElementAt(selectedIndices[i]);
	                }
	            }
	            // Cleared whether the user confirmed or cancelled, so the next Remove needs a
	            // fresh selection.
	            savedSelection = null;
	        }
	    }
	    
	    //BlockAppsProfile = list of apps to block for a given profile	   
	   private void setProfiles(List<BlockAppsProfile> profiles, final int index) {
		   // list is replaced at once, but the widgets are updated later on the event thread.
		   list = profiles;
			SwingUtilities.invokeLater(new Runnable () {
	            public void run () {
	                    // Select the requested profile
	                    if (list != null && list.size() > 0) {
	                        // An out-of-range index loads profile 0 without moving the combo; an
	                        // empty or null list leaves the widgets untouched.
	                        if (index >= 0 && index < list.size ()) {
	                            profileCombo.setSelectedIndex(index);
	                                selectProfile(index);
	                        } else {
	                            selectProfile(0);
	                        }
	                    }
	            }
			});
	    }
	    
	    /**
	     * Replaces the model's contents with the profile's paths, records it as currentProfile and
	     * selectedIndex, and sets the checkbox and control states from its flag.
	     */
	    private void selectProfile (int profileIndex) {
	        // Fill the file list box
	        fileModel.clear();
	        BlockAppsProfile profile = (BlockAppsProfile) list
	        		.get(profileIndex);
	        currentProfile = profile;
	        selectedIndex = profileIndex;
	        LineList blockAppsKeys = profile.blockAppsKeys;
	        String paths = "";
	        // Bounded by blockAppsCount, not by the size of blockAppsKeys; the two save paths set
	        // it from the model size and the key count, which agree.
	        for (int i = 0; i < profile.blockAppsCount; i++) {
	            String path = blockAppsKeys.get(i);
	            fileModel.addElement(path);
	            paths += path.substring(path.lastIndexOf("\\") + 1, path.length()) + ", ";
	        }
	        useBlockAppsCheckBox.setSelected(profile.useBlockApps);
                setControlsEnabled (profile.useBlockApps);
	    }
	    
	    /**
	     * Retrieve the current GUI values in order to store them into 
	     * the profile at the given combo box index.
	     * 
	     */
	    private void saveProfileChange(int aProfileIndex) {
	        // Takes a snapshot, then rebuilds list in the same order, swapping in a new profile
	        // for the one at aProfileIndex.
	        List<BlockAppsProfile> newProfiles = new ArrayList<BlockAppsProfile>();
	        // Copy profiles
	        newProfiles.addAll(list);
	        // Create a new profile
	        BlockAppsProfile newProfile;
	        list.clear();
	        LineList blockAppsKeys = new LineList();
	        for (int i = 0; i < fileModel.getSize(); i++) {
	            blockAppsKeys.add((String) fileModel.get(i));
	        }
	        // Create a BlockAppsProfile
	        
	         String profName = profileCombo.getItemAt(aProfileIndex).
	        		equals (Strings.getLocalized("general.default"))
	               ?  "general.default"
	               :  (String)profileCombo.getItemAt(aProfileIndex);
	            		     
	        // profName is the combo text, except that the localized default label becomes the key
	        // "general.default". With the default profile shown, the new profile is named
	        // "general.default" and the loop below matches it by either form.
	        newProfile = new BlockAppsProfile(profName,
	                useBlockAppsCheckBox.isSelected(),
	                blockAppsKeys, fileModel.getSize());           

	        
	        for (BlockAppsProfile guiProfile : newProfiles) {
                // Matches on the text shown in the combo box or on the name given to newProfile,
                // which may be the "general.default" key; every other profile is copied across
                // unchanged and in its original order.
                if (guiProfile.getName().equals(profileCombo.getItemAt(aProfileIndex))
                        || guiProfile.getName().equals(profName)) {
                    list.add(newProfile);//Replace the entry in the list for that user
                    continue;
                }
                // List profile unchanged.  Mirror it as is.
                list.add(guiProfile);
            }

        // Reloads the profile now chosen in the combo, which after a switch differs from
        // aProfileIndex.
        selectProfile(profileCombo.getSelectedIndex());
	    }
	    
	    /**
	     * Enables or disables the list and Add according to the blocking flag, and enables Remove
	     * only when there are entries and a live selection.
	     */
	    private void setControlsEnabled(boolean useMba) {
	        if (! useMba) {
	            // Disable JList.  Clear selection but keep previous entries
                    int fileCount = fileModel.getSize();
                    Object [] files = fileModel.toArray ();
	            fileModel.removeAllElements ();
                    for (int i = 0; i < fileCount; i++) {
                        
                        fileModel.addElement (files [i]);
                    }
	            
	        } 
	        fileList.setEnabled(useMba);
	        addButton.setEnabled(useMba);
	        if (fileModel.isEmpty() || fileList.getSelectedIndex() == -1) {
	            removeButton.setEnabled(false);
	        } else {
	            removeButton.setEnabled(true);
	        }
	    }
	    
        /**
         * List cell renderer for any files (<em>.app bundles</em> or other) 
         * displayed within this panel.
         */
        private class FileCellRenderer extends JPanel
            implements ListCellRenderer 
        {
            /**
             * One renderer panel is reused for every row, so both labels are reset on each call.
             */
            private JLabel iconLabel;
            private JLabel nameLabel;

            public FileCellRenderer () {
                setOpaque(true);
                setLayout(new FlowLayout(FlowLayout.LEADING));
                iconLabel = new JLabel("");
                nameLabel = new JLabel("");
                add(iconLabel);
                add(nameLabel);
            }
            
            /**
             * Returns the icon of a file given its absolute path.
             * 
             * @param path the full file path
             * @return the file icon
             */
            private Icon loadFileIcon (String path) {
            	// Starts from the system icon. On macOS it reads the bundle's Contents/Info.plist,
            	// takes CFBundleIconFile (adding .icns if needed), and uses sips to convert that
            	// icon to a 16×16 PNG in /private/tmp named after CFBundleIdentifier. An existing
            	// PNG is reused, so the conversion runs once per bundle even though every repaint
            	// calls this. Any exception keeps the system icon.
            	Icon icon = FileSystemView.getFileSystemView ().getSystemIcon (new File(path));
            	if (NativeLoader.getOSType() == OSType.MacOS) { //If it's a .app bundle
            		try {
                	String appCanonPath = new File (path).getAbsolutePath ();
	              	String plistFile = appCanonPath + "/Contents/Info.plist";
					// Only parse errors are swallowed, leaving plist null and the system icon in
					// place; a missing Info.plist throws here and goes to the outer catch.
					InputStream propIn = new FileInputStream (plistFile);
					Map plist = null;
					try {
					    plist = (Map) PlistParser.read (propIn);    
					} catch (IOException iox) { }
					propIn.close ();
					if (plist != null) {
						String iconFileName = (String) plist.get ("CFBundleIconFile");
						if (!iconFileName.endsWith (".icns")) {
							iconFileName += ".icns";
						}
						String bundleId = (String) plist.get ("CFBundleIdentifier");
						String iconFullPath = appCanonPath + "/Contents/Resources/" + iconFileName;
						String pngfileName = "/private/tmp/" + bundleId + ".png";
						if (!new File (pngfileName).exists ()) {
							if (new File ("/usr/bin/sips").exists ()) {
								String[] command = {
										"/usr/bin/sips", "-s", "format", "png", "-z", "16", "16",
										iconFullPath, "--out", pngfileName};
								// Runs with the user's home folder as working directory, and
								// waitFor blocks until the PNG is written before it is loaded.
								Process process = Runtime.getRuntime ().exec (
										command,
										null,
										new File (System.getenv ("HOME")));
								process.waitFor ();
								icon = new ImageIcon (pngfileName);
							} else {
							    // The warning dialog appears only when the environment is not
							    // quiet, and the debug log only when debugging is on.
							    if (! Environment.isQuiet ()) {
		                            MessageDialog.showWarning("Convertion error",
		                                    "Unable to convert " + iconFullPath + " to "
		                                    + pngfileName + ".\nCannot find the 'sips' command line tool.",
		                                    " Ok ",
		                                    getPanel());
					            }
							    if (Logger.isDebugEnabled()) {
	                                Logger.debug ("Unable to convert " + 
	                                        iconFullPath + " to " 
	                                        + pngfileName + ". Reason: cannot find sips tool.");
	                            }
							}
						} else {
							icon = new ImageIcon (pngfileName);
						}
					}
	            	} catch (Exception x) {
            		    // Any other failure, such as a missing Info.plist, keeps the system icon.
            		    if (Logger.isDebugEnabled()) {
            		        Logger.debug ("IconExtractor: "
            		            + "Error has occurred: " +  x.getMessage ());
            		    }
            	}
          	}
            	return icon;
            }

			/**
			 * On macOS it first asks AdminUtil for the application name, and falls back to the
			 * system display name when that gives null or an empty string.
			 */
			private String getDisplayName (String path) {
                String appLabel = null;
				if (osType == OSType.MacOS) {
                    appLabel = AdminUtil.getAppName (path);
                } 
                if (appLabel == null || Environment.isNullOrEmpty(appLabel)) {
                    appLabel = FileSystemView
                                    .getFileSystemView ()
                                    .getSystemDisplayName (new File (path));
                }
				return appLabel;
			}

            public Component getListCellRendererComponent(JList list, 
                    Object value, int index, boolean isSelected, boolean cellHasFocus) 
            {
                String tab = "    -     ";
                String fullPath = value.toString();
                String label = getDisplayName (fullPath);
                try {
                		// Drops everything from the last dot, so "Safari.app" shows as "Safari".
                		// With no dot, lastIndexOf gives -1, substring throws, and the name stays
                		// whole.
                		label = label.substring(0, label.lastIndexOf("."));
                } catch (IndexOutOfBoundsException inx) {
                        // No extension: keep the whole display name
                }
                if (isSelected) {
                    setBackground(list.getSelectionBackground());
                } else {
                    setBackground(list.getBackground());
                }
                
                // Computed on every paint; on macOS the cached PNG keeps repeat calls from
                // reconverting.
                final Icon fileIcon = loadFileIcon(fullPath);
		iconLabel.setIcon (fileIcon);
                iconLabel.setIconTextGap (15);
                iconLabel.setText (label);
                iconLabel.setFont (new Font ("sansserif", Font.BOLD, 14));
                // The second label shows the full path, indented by the tab string.
                nameLabel.setText (tab + fullPath);
                nameLabel.setFont (new Font ("sansserif", Font.ITALIC, 12));
                return this;
            }
        } 
	    
	   
	   
	   
        /**
         * Copies items aside, clears it, and rebuilds it under the same keys with the matching
         * profile from list. The selected profile is replaced by one built from the current
         * checkbox and file list. Keys whose profile name has no match in list are not put back.
         * The map is serialized and sent, and navigation stays locked until a save reply or an
         * error callback unlocks it.
         */
        private class SaveAction extends AbstractAction {
            public void actionPerformed(final ActionEvent ev) {
                try {
                    if (list != null) {
                        // Create a map with the new/updated values
                        Map newGraph = new TreeMap();
                        // A TreeMap keeps the keys sorted, so items is rebuilt in key order.
                        newGraph.putAll (items); // clone
                        items.clear();
                        LineList blockAppsKeys = new LineList ();
                        for (int i = 0; i < fileModel.size (); i++) {
                            blockAppsKeys.add ((String)fileModel.get (i));
                        }
                        final String selectedItem = 
                                (String) profileCombo.getSelectedItem ();
                        final String selectedName =
                                Strings.getLocalized ("general.default").equals (selectedItem)
                                ? "general.default"
                                : selectedItem;
                        // New profile created
                        BlockAppsProfile newProfile = 
                                new BlockAppsProfile (selectedName, 
                                        useBlockAppsCheckBox.isSelected (), 
                                        blockAppsKeys, blockAppsKeys.size ());
                        
                        // For example, if key "a" maps to a profile named "Kid" and the combo
                        // shows "Kid", then "a" gets newProfile; any other name gets list's copy
                        // of that profile.
                        for (String key : (Set<String>) newGraph.keySet()) {
                            for (BlockAppsProfile profile : list) {
                                if (((BlockAppsProfile)newGraph.get (key))
                                        .getName ().equals (profile.getName ())) {
                                    items.put (key, 
                                            (profile.getName ().equals (selectedItem)
                                                    || profile.getName ().equals (selectedName))
                                            ? newProfile
                                            : profile);
                                }    
                            }
                        }
                        // If serialization fails, showError reports it before anything is sent,
                        // and navigation is never locked.
                        final byte[] payload = 
                            ObjectWriter.toBytes(items);
                        AdminMessage2 saveListMessage =
                            new AdminMessage2(27,
                                    2,
                                    0,
                                    payload);
                        sendMessage(saveListMessage, KillerFeaturePanel.this);
                        getWindow().lockNavigation();
                    }    
                } catch (IOException iox) {
                    showError (iox);
                }
            }
        }
        private SaveAction saveAction = new SaveAction (); 
        
        
        /**
         * Returns the advice for the current platform on creating an account.
         * 
         * @return ( Win32 / MacOS / null ) the message
         */
        private String getAccountAdvice () {
            String advice = null;
            // Joins a platform explanation with the shared advice on Windows and macOS only.
            switch (NativeLoader.getOSType ()) {
			case MacOS:
			    advice = Strings.getLocalized ( 
			            "general.account.create.explains.macos"  
			            )
			        + Strings.getLocalized ( 
			                "general.account.create.advice"
			                );
				break;
			case Win32:
			    advice = Strings.getLocalized (
	                    "general.account.create.explains.windows"  
	                    )
	                + Strings.getLocalized ( 
	                        "general.account.create.advice"
	                        );
				break;
			default:
				break;
			}
            return advice;
        }

	    /**
	     * Only messages of type 27 are handled, and the return code selects the branch. Code 1
	     * carries the profiles, and code 2 answers a save.
	     */
	    public void onResponse (TransactionChannel arg0, 
                AdminMessage adminMsg) 
	    {
	        if (adminMsg.getType() == 27) {
	            final int subType =
	                adminMsg.getReturnCode();
	            switch (subType) {
	            case 1:
	                try {
	                    // The payload is a list whose first element is the default key and whose
	                    // second is the map from keys to profiles.
	                    List enumList = (List)     
	                        ObjectReader.readObject(adminMsg.getPayload());
	                    defaultKey = (String) enumList.get(0);
	                    final Map itemMap = (Map) enumList.get(1);
	                    if (itemMap != null) {
	                      SwingUtilities.invokeLater(new Runnable () {
	                      public void run () {
	                        // items and list are replaced on the event thread. If getCurrent
	                        // yields nothing, a profile is created under defaultKey and added to
	                        // both.
	                        items = new TreeMap (itemMap);
	                        // Feed the combo box choices to choose a profile
	                        List tmpRes = getAll ();
	                        BlockAppsProfile profile =    // Keep current profile                            
	                            (BlockAppsProfile) getCurrent ();
	                        if (profile == null) {
	                            profile = createItem (defaultKey);
	                            tmpRes.add (profile);
	                            items.put (defaultKey, profile);
	                        }
	                        int profileIndex = tmpRes.indexOf (profile);
	                        // An index of -1 or 0 both give 0, so a profile missing from tmpRes
	                        // falls back to the first one.
	                        setProfiles (tmpRes, profileIndex > 0 ? 
	                                profileIndex : 0);
	                      }
	                      });
	                    }
	                } catch (IOException iox) {
	                    showError (iox);
	                }
	                break;
	            case 2:
	                // Re-enables Save (only once profiles exist) and lifts the lock set by
	                // SaveAction, on the event thread.
	                SwingUtilities.invokeLater(new Runnable () {
	                    public void run() {
        		        saveButton.setEnabled(list != null);
                        getWindow().unlockNavigation();
	                    }
	                });
                    // A confirmation is shown only when the reply's argument is 1.
                    if (adminMsg.getArgument () ==  1) {
                        MessageDialog.showInfo(
                                Strings.getLocalized (
                                        "general.save.settings.title"),
                                Strings.getLocalized (
                                        "general.save.settings.description"),
                                Strings.getLocalized (
                                        "general.ok"),
                                getPanel());
                    } 
	                break;
	                              
	            default:
	                // Other return codes are only logged and change no state.
	                Logger.warning(
        		    "Unhandled message subtype=" +
        		    adminMsg.getReturnCode());
	            }
	        }
        }
	    /**
	     * Error path for a transaction: it shows a generic settings error and, like a save reply,
	     * re-enables Save and unlocks navigation, so a failed save does not leave the window
	     * locked.
	     */
	    public void onEventResponse (TransactionChannel arg0, int arg1, 
                int arg2, ErrorInfo arg3) 
	    {
                MessageDialog.showError(
                        Strings.getLocalized (
                                "general.error.settings.title"),
                        Strings.getLocalized (
                                "general.error.settings.description"),
                        Strings.getLocalized (
                                "general.ok"),
                        getPanel());
                SwingUtilities.invokeLater(new Runnable () {
                        public void run() {
                        saveButton.setEnabled(list != null);
                        getWindow().unlockNavigation();
                        }
                });
	    }

        /**
         * Set by selectProfile; while null, the combo listener does not try to save.
         */
        private BlockAppsProfile currentProfile;
        private JCheckBox useBlockAppsCheckBox;
    
}
