/*
 * Provides an admin settings screen for a list profile made of an on/off flag, a blacklist and a
 * whitelist of entries. Loading sends a message with arguments 20 and 0. The reply's payload is
 * deserialized into a ListProfile, cached in hostList, domainList and enabled, and copied into the
 * two text areas. Saving parses the areas back into normalized lists and sends them serialized
 * with arguments 20 and 1. The Save button stays disabled and navigation stays locked until a save
 * reply, or an error event with argument 1, arrives. The Swing widgets are outer fields but are
 * created by SettingsPanel, so the response handlers check them for null.
 */
package as.you.client.ui.panels;

import as.you.wish.b.LayoutUtils;
import as.you.wish.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import as.you.b.b.Feature;
import app.killer.profile.ListProfile;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.b.Icons;
import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

/**
 * Acts as both the feature and the handler for every message it sends, so replies to load, cancel
 * and save all come back through onResponse or onEventResponse.
 */
public class NgListFeature extends Feature implements TransactionChannel.ResponseHandler {
    /**
     * Last blacklist received in a load reply; shown in hostArea and restored by Cancel. A save
     * does not change it.
     */
    private List<String>      hostList   = new ArrayList<String>();
    /**
     * Last whitelist received in a load reply; shown in domainArea and restored by Cancel. A save
     * does not change it.
     */
    private List<String>      domainList = new ArrayList<String>();

    private JTextArea         domainArea;
    private JTextArea         hostArea;
    /**
     * Last enable flag from a load reply or from a sent save; Cancel resets the checkbox to it.
     */
    private boolean           enabled;
    /**
     * saveButton and enableCheckBox are assigned in the SettingsPanel constructor, so they stay
     * null until createPanel runs.
     */
    private JButton           saveButton;
    private JCheckBox         enableCheckBox;

    /**
     * Requests the current profile as soon as the feature starts; the answer comes back to
     * onResponse with return code 0.
     */
    @Override
    public void start() {
        super.start();
        // get list
        sendMessage(new AdminMessage2(20, 0, 0, null), this);
    }

    @Override
    public String getTitle() {
        return Strings.getLocalized("NGListFeature.title");
    }

    @Override
    public String getDescription() {
        return Strings.getLocalized("NGListFeature.description");
    }

    @Override
    public Icon getIcon() {
        return Icons.getIcon("lists");
    }

    @Override
    public void stop() {
        super.stop();
        // Sends the same load request as start, so its reply still goes through applySettings like
        // any other load.
        sendMessage(new AdminMessage2(20, 0, 0, null), this);
    }

    @Override
    public JComponent createPanel() {
        // Each call builds a new SettingsPanel, which reassigns the outer widget fields to the new
        // components.
        return new SettingsPanel();
    }

    @Override
    public void onResponse(TransactionChannel channel, AdminMessage message) {
        // Return code 0 answers a load and code 1 answers a save; any other code is only logged.
        switch (message.getReturnCode()) {
            case 0:
                // returned list in ListProfile message
                applySettings(message);
                break;
            case 1:
                showSaveResult(message);
                break;
            default:
                Logger.warning("Unhandled response=" + message);
                break;
        }
    }

    /**
     * Re-enables Save on the calling thread but unlocks navigation on the event thread; only
     * argument 0 is reported to the user, as a success dialog.
     */
    private void showSaveResult(AdminMessage message) {
        // refresh buttons
        if (saveButton != null) {
            saveButton.setEnabled(true);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                getWindow().unlockNavigation();
            }
        });

        // show the result
        if (message.getArgument() == 0) {
            MessageDialog.showInfo(Strings.getLocalized("NGListFeature.0"),
                                   Strings.getLocalized("NGListFeature.1"),
                                   Strings.getLocalized("general.ok"),
                                   getPanel());
        } else if (message.getArgument() == 2) {
        }
    }

    /**
     * Does nothing for a null payload. A list that is null in the profile leaves its cache and
     * area untouched, while a non-null one replaces the cache and repaints its area later on the
     * event thread. A payload that fails to deserialize is only logged, so the screen keeps its
     * old values.
     */
    private void applySettings(AdminMessage message) {

        if (message.getPayload() != null) {
            try {
                ListProfile profile = (ListProfile) ObjectReader.readObject(message.getPayload());
                // The flag is cached even when no panel exists yet, so the SettingsPanel
                // constructor can preselect the checkbox from it.
                enabled = profile.enabled;
                if (enableCheckBox != null) {
                    enableCheckBox.setSelected(enabled);
                    // updateAreaState is only reached inside this check because it reads the
                    // checkbox and both areas.
                    updateAreaState();
                }
                if (profile.blacklist != null) {
                    hostList.clear();
                    hostList.addAll(profile.blacklist);
                    // refresh
                    if (hostArea != null) {
                        // The runnable reads hostList when it runs on the event thread, not when
                        // it is queued.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                setAreaLines(hostArea, hostList);
                            }
                        });
                    }
                }
                if (profile.whitelist != null) {
                    domainList.clear();
                    domainList.addAll(profile.whitelist);
                    // refresh
                    if (domainArea != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                setAreaLines(domainArea, domainList);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    public void onEventResponse(TransactionChannel channel, int type, int argument, ErrorInfo error) {
        // The error text is shown only when debug logging is on; otherwise the failure is just
        // logged.
        if (Logger.isDebugEnabled()) {
            MessageDialog.showInfo(Strings.getLocalized("general.error.settings.title"),
                                   Strings.getLocalized("general.error.settings.description")
                                           + " " + error.message + ".",
                                   Strings.getLocalized("general.ok"),
                                   getPanel());
        }
        Logger.warning("Undefined error while waiting list response");
        // Only for argument 1, the same value a save sends as its second argument, are the Save
        // button and navigation released, both on the event thread.
        if (argument == 1) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    saveButton.setEnabled(true);
                    getWindow().unlockNavigation();
                }
            });
        }
    }

    /**
     * Rebuilds the area text from the list, one entry per line with a newline after each, skipping
     * null, empty and "null" (any case) entries. For example, [a.com, "", NULL, b.org] gives
     * "a.com\nb.org\n". Any previous text, hint included, is replaced.
     */
    private void setAreaLines(JTextArea area, List<String> list) {
        StringBuffer buffer = new StringBuffer();
        for (String string : list) {
            if (string != null && string.length() > 0 && !string.equalsIgnoreCase("null")) {
                buffer.append(string).append("\n");
            }
        }
        area.setText(buffer.toString());
    }

    /**
     * Parses an area back into entries. The whole text is trimmed and split on newlines, then each
     * line is trimmed and normalized, and lines that end up empty are dropped. A null area or
     * blank text gives an empty list.
     */
    private List<String> getAreaLines(JTextArea area) {
        Logger.debug("NGListFeature.getAsList()");
        ArrayList<String> result = new ArrayList<String>();

        if (area == null) {
            return result;
        }

        String parse = area.getText().trim();
        if (parse != null && parse.length() > 0) {
            String[] lines = parse.split("\n");
            for (String string : lines) {
                String cleaned = string.trim();
                // strip "http://", "www." and a trailing slash
                String trimmed;
                // entries with a path keep their "www."
                if (isUrlWithPath(cleaned)) {
                    trimmed = cleaned.replaceFirst("http://", "");
                } else {
                    trimmed = cleaned.replaceFirst("http://", "").replaceFirst("^www\\.", "");
                }
                // Only one trailing slash is removed.
                if (trimmed.endsWith("/")) {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                }
                if (trimmed.length() > 0) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }

    private boolean isUrlWithPath(String cleaned) {
        boolean retval = false;
        try {
            URL url = new URL(cleaned);
            retval = url.getPath().length() > 1;
        } catch (MalformedURLException e) {
            // no protocol: anything after the first slash counts as a path
            int protocolIndex = cleaned.indexOf('/');
            if (protocolIndex > 0) {
                String domainName = cleaned.substring(protocolIndex + 1);
                retval = domainName.length() > 0;
            }
        }
        return retval;
    }

    /**
     * Makes both areas editable with a white background, or read-only with a light grey one,
     * following the checkbox; all three widgets must already exist.
     */
    private void updateAreaState() {
        // This local shadows the field, which is not changed here, so an unsaved toggle is undone
        // by Cancel.
        boolean enabled = enableCheckBox.isSelected();
        hostArea.setEditable(enabled);
        domainArea.setEditable(enabled);
        if (enabled) {
            hostArea.setBackground(Color.white);
            domainArea.setBackground(Color.white);

        } else {
            Color disabledBackground = new Color(0xE8E8E8);
            hostArea.setBackground(disabledBackground);
            domainArea.setBackground(disabledBackground);
        }
    }

    /**
     * Builds the screen and assigns the outer widget fields. The north holds a hint and the enable
     * checkbox, and the center is a split pane with the whitelist area on the left and the
     * blacklist area on the right. The south holds Cancel, Save and a second hint.
     */
    private class SettingsPanel extends JPanel {
        private final String hintText = Strings.getLocalized("NGListFeature.2")
                                              + Strings.getLocalized("NGListFeature.3");

        private Action       saveAction;
        private AbstractAction enableAction;
        private AbstractAction cancelAction;

        public SettingsPanel() {
            super(new BorderLayout());
            setBorder(BorderFactory.createTitledBorder(Strings.getLocalized("NGListFeature.4")));

            saveAction = new AbstractAction(Strings.getLocalized("general.save")) {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    try {
                        // The profile is built from the widgets, not from the cached lists. The
                        // areas are then rewritten with the normalized entries so the user sees
                        // exactly what is sent.
                        ListProfile profile = new ListProfile();
                        profile.enabled = enableCheckBox.isSelected();
                        profile.blacklist = getAreaLines(hostArea);
                        profile.whitelist = getAreaLines(domainArea);

                        // fill and show results
                        setAreaLines(hostArea, profile.blacklist);
                        setAreaLines(domainArea, profile.whitelist);

                        // Navigation stays locked and the clicked button disabled until
                        // showSaveResult or onEventResponse releases them.
                        getWindow().lockNavigation();
                        ((JButton) evt.getSource()).setEnabled(false);
                        Logger.info("Sending " + profile);
                        sendMessage(new AdminMessage2(20,
                                                     1,
                                                     0,
                                                     ObjectWriter.toBytes(profile)),
                                    NgListFeature.this);
                        // The cached flag is updated right after sending, but hostList and
                        // domainList keep their last loaded values until a load reply arrives.
                        NgListFeature.this.enabled = enableCheckBox.isSelected();
                    } catch (IOException e) {
                        Logger.logException(e);
                        MessageDialog.showError(Strings.getLocalized("NGListFeature.5"),
                                                "",
                                                Strings.getLocalized("general.ok"),
                                                getPanel());
                    }
                }
            };

            // Toggling the checkbox only changes whether the areas can be edited; nothing is sent
            // until Save.
            enableAction = new AbstractAction(Strings.getLocalized("NGListFeature.6")) {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    updateAreaState();
                }
            };

            // Cancel restores the cached values at once and also requests a fresh load, whose
            // reply later overwrites them through applySettings.
            cancelAction = new AbstractAction(Strings.getLocalized("general.cancel")) {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // and call again to reset values
                    sendMessage(new AdminMessage2(20, 0, 0, null),
                                NgListFeature.this);

                    if (domainArea != null) {
                        setAreaLines(domainArea, domainList);
                    }
                    if (hostArea != null) {
                        setAreaLines(hostArea, hostList);
                    }
                    enableCheckBox.setSelected(NgListFeature.this.enabled);
                    updateAreaState();
                }
            };

            JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            southPanel.add(new JButton(cancelAction));
            saveButton = new JButton(saveAction);
            southPanel.add(saveButton);

            JTextArea hintArea = new JTextArea();
            hintArea.setEditable(false);
            // Hint text uses the Save button's font face at 85% of the hint area's default font
            // size.
            hintArea.setFont(saveButton.getFont().deriveFont(hintArea.getFont().getSize()
                    * .85f));
            hintArea.setLineWrap(true);
            hintArea.setWrapStyleWord(true);
            hintArea.setText(hintText);
            hintArea.setOpaque(false);

            JPanel southContainer = new JPanel(new BorderLayout());
            southContainer.add(southPanel, BorderLayout.NORTH);
            southContainer.add(hintArea, BorderLayout.CENTER);

            add(southContainer, BorderLayout.SOUTH);

            enableCheckBox = new JCheckBox(enableAction);
            // Starts from the cached flag, so a load reply that arrived before the panel existed
            // is reflected.
            enableCheckBox.setSelected(enabled);
            JPanel northPanel = new JPanel(new BorderLayout());
            northPanel.add(enableCheckBox, BorderLayout.SOUTH);

            JTextArea northHintArea = new JTextArea();
            northHintArea.setEditable(false);
            northHintArea.setFont(saveButton.getFont().deriveFont(northHintArea.getFont().getSize() * .85f));
            northHintArea.setLineWrap(true);
            northHintArea.setWrapStyleWord(true);
            northHintArea.setText(Strings.getLocalized("NGListFeature.7") + Strings.getLocalized("NGListFeature.8"));
            northHintArea.setOpaque(false);
            northPanel.add(northHintArea, BorderLayout.CENTER);

            add(northPanel, BorderLayout.NORTH);

            JSplitPane formPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            domainArea = new JTextArea();
            domainArea.setFont(domainArea.getFont().deriveFont(11F));
            final String domainHint = Strings.getLocalized("NGListFeature.11");
            domainArea.setText(domainHint);
            // When the area gains focus while it shows only its hint (compared ignoring case), the
            // hint is selected so typing replaces it; losing focus clears the selection.
            domainArea.addFocusListener(new FocusListener() {

                @Override
                public void focusLost(FocusEvent arg0) {
                    domainArea.setSelectionStart(0);
                    domainArea.setSelectionEnd(0);
                }

                @Override
                public void focusGained(FocusEvent arg0) {
                    if (domainArea.getText().equalsIgnoreCase(domainHint)) {
                        domainArea.setSelectionStart(0);
                        domainArea.setSelectionEnd(domainHint.length());
                    }
                }
            });

            // Fills the area from the cached whitelist, which replaces the hint text set just
            // above.
            setAreaLines(domainArea, domainList);
            JScrollPane scrollChild = new JScrollPane(domainArea);
            scrollChild.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollChild.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            JPanel domainContainer = new JPanel(new SpringLayout());
            domainContainer.add(new JLabel(Strings.getLocalized("NGListFeature.10")));
            domainContainer.add(scrollChild);
            LayoutUtils.makeCompactGrid(domainContainer, 2, 1, 0, 0, 0, 4);
            formPanel.add(domainContainer);

            hostArea = new JTextArea();
            hostArea.setFont(hostArea.getFont().deriveFont(11F));
            final String hostHint = Strings.getLocalized("NGListFeature.12");
            hostArea.setText(hostHint);
            // Same hint selection on focus as the whitelist area.
            hostArea.addFocusListener(new FocusListener() {

                @Override
                public void focusLost(FocusEvent arg0) {
                    hostArea.setSelectionStart(0);
                    hostArea.setSelectionEnd(0);
                }

                @Override
                public void focusGained(FocusEvent arg0) {
                    if (hostArea.getText().equalsIgnoreCase(hostHint)) {
                        hostArea.setSelectionStart(0);
                        hostArea.setSelectionEnd(hostHint.length());
                    }
                }
            });

            JScrollPane hostScrollPane = new JScrollPane(hostArea);
            // Fills the area from the cached blacklist, replacing the hint text set above.
            setAreaLines(hostArea, hostList);
            hostScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            hostScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            JPanel hostContainer = new JPanel(new SpringLayout());
            hostContainer.add(new JLabel(Strings.getLocalized("NGListFeature.9")));
            hostContainer.add(hostScrollPane);
            LayoutUtils.makeCompactGrid(hostContainer, 2, 1, 0, 0, 0, 4);
            formPanel.add(hostContainer);
            formPanel.setDividerSize(5);
            // A resize weight of 0.5 splits extra width evenly between the two lists.
            formPanel.setResizeWeight(.5);
            formPanel.setBorder(null);
            add(formPanel, BorderLayout.CENTER);
            // Called last because it touches the checkbox and both areas, which only all exist
            // from this point.
            updateAreaState();
        }
    }
}
