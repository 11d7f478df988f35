package as.you.client.ui.panels;

import app.killer.KillerConstants;
import app.killer.ProfileStore;
import app.killer.profile.LinkHistory;
import as.you.wish.localization.Strings;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.b.Icons;
import as.you.wish.b.MessageDialog;
import as.you.wish.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * History page: the addresses each user visited, with the date and whether the filter let them
 * through. The histories come from the service (type 25, code 1) each time the page is shown, and
 * Clear empties the history of the selected user (type 25, code 2).
 */
public class DisplayFeature extends ItemStore<LinkHistory>
      implements KillerConstants, TransactionChannel.ResponseHandler
{
   private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
   private JComboBox entryCombo;
   private DefaultTableModel tableModel;
   private JButton clearButton;
   private LinkHistory currentEntry;

   private Action entrySelectAction =
   new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
         int index = entryCombo.getSelectedIndex();
         if (list != null && index >= 0 && index < list.size()) {
            selectEntry(index);
         }
      }
   };
   private Action clearAction =
   new AbstractAction(Strings.getLocalized("NGDisplayFeature.6")) {
      public void actionPerformed(ActionEvent ae) {
         if (currentEntry != null
               && MessageDialog.confirm(Strings.getLocalized("NGDisplayFeature.7"),
                     Strings.getLocalized("NGDisplayFeature.8"), getPanel())) {
            // The service takes the name of the history to clear as the payload.
            sendMessage(new AdminMessage2(25,2,0,currentEntry.getName().getBytes()),DisplayFeature.this);
            getWindow().lockNavigation();
         }
      }
   };
   private Action reloadAction =
   new AbstractAction(Strings.getLocalized("NGDisplayFeature.11")) {
      public void actionPerformed(ActionEvent ae) {
         requestHistories();
      }
   };

   @Override
   public void stop() {
      super.stop();
      requestHistories();
   }

   private void requestHistories() {
      sendMessage(new AdminMessage2(25,1,0,null),this);
   }

   @Override
   public String getDescription() {
      return Strings.getLocalized("NGDisplayFeature.description");
   }

   @Override
   public String getTitle() {
      return Strings.getLocalized("NGDisplayFeature.title");
   }

   @Override
   public Icon getIcon() {
      return Icons.getIcon("history");
   }

   @Override
   public JComponent createPanel() {
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints g = new GridBagConstraints();
      g.gridx = 0;
      g.gridy = 0;
      g.weightx = 1.0d;
      g.weighty = 0d;
      g.fill = GridBagConstraints.BOTH;
      g.anchor = GridBagConstraints.FIRST_LINE_START;

      JTextArea explains = new JTextArea();
      explains.setOpaque(false);
      explains.setEditable(false);
      explains.setFont(panel.getFont());
      explains.setLineWrap(true);
      explains.setWrapStyleWord(true);
      explains.setText(Strings.getLocalized("NGDisplayFeature.0"));
      panel.add(explains,g);

      entryCombo = new JComboBox();
      entryCombo.setEditable(false);
      entryCombo.setFont(panel.getFont().deriveFont(13f));
      entryCombo.setOpaque(false);
      entryCombo.setAction(entrySelectAction);
      JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      innerPanel.add(new JLabel(Strings.getLocalized("general.user")));
      innerPanel.add(entryCombo);
      g.gridy += 1;
      panel.add(innerPanel,g);

      tableModel = new DefaultTableModel(new Object[] {
            Strings.getLocalized("NGDisplayFeature.1"),
            Strings.getLocalized("NGDisplayFeature.2"),
            Strings.getLocalized("NGDisplayFeature.3") },0) {
         @Override
         public boolean isCellEditable(int row,int column) {
            return false;
         }
      };
      JTable table = new JTable(tableModel);
      table.getColumnModel().getColumn(0).setPreferredWidth(140);
      table.getColumnModel().getColumn(1).setPreferredWidth(330);
      table.getColumnModel().getColumn(2).setPreferredWidth(80);
      table.setBackground(new Color(0xFBFBFB));
      JScrollPane scroll = new JScrollPane(table);
      scroll.setBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.black));
      innerPanel = new JPanel(new BorderLayout());
      innerPanel.add(scroll,BorderLayout.CENTER);
      g.gridy += 1;
      g.weighty = 1d;
      g.insets = new Insets(0,0,3,0);
      panel.add(innerPanel,g);

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      JButton reloadButton = new JButton(reloadAction);
      reloadButton.setOpaque(false);
      buttonPanel.add(reloadButton);
      clearButton = new JButton(clearAction);
      // Stays disabled until a history is shown.
      clearButton.setEnabled(false);
      clearButton.setOpaque(false);
      buttonPanel.add(clearButton);
      g.gridy += 1;
      g.weighty = 0d;
      g.insets = new Insets(0,0,0,0);
      g.fill = GridBagConstraints.HORIZONTAL;
      panel.add(buttonPanel,g);

      return panel;
   }

   /**
    * Type 25 replies carry the histories (1) or confirm a clear (2).
    */
   public void onResponse(TransactionChannel tc,AdminMessage response) {
      try {
         switch (response.getReturnCode()) {
         case 1:
            loadHistories(response);
            break;
         case 2:
            onCleared(response);
            break;
         default:
            Logger.warning("Unhandled subtype="+response.getReturnCode()+" for "+response);
            break;
         }
      } catch (Exception ex) {
         showError(ex);
      }
   }

   /**
    * The payload is a List holding the current user at index 0 and the map of histories by user at
    * index 1. The current user's history is shown first.
    */
   private void loadHistories(AdminMessage response) throws IOException {
      List data = (List)ObjectReader.readObject(response.getPayload());
      defaultKey = (String)data.get(0);
      Map map = (Map)data.get(1);
      if (map != null) {
         items = new TreeMap(map);
         final List<LinkHistory> entries = getAll();
         int s = entries.indexOf(getCurrent());
         final int selected = s > 0 ? s : 0;
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               list = entries;
               entryCombo.removeAllItems();
               for (LinkHistory entry : entries) {
                  String name = entry.getName();
                  entryCombo.addItem(ProfileStore.DEFAULT_PROFILE.equals(name) ? Strings.getLocalized(name) : name);
               }
               if (entries.size() > 0) {
                  entryCombo.setSelectedIndex(selected);
                  selectEntry(selected);
               } else {
                  currentEntry = null;
                  tableModel.setRowCount(0);
                  clearButton.setEnabled(false);
               }
            }
         });
      }
   }

   /**
    * Argument 1 confirms the clear; the histories are then loaded again.
    */
   private void onCleared(AdminMessage response) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            getWindow().unlockNavigation();
         }
      });
      if (response.getArgument() == 1) {
         MessageDialog.showInfo(
               Strings.getLocalized("NGDisplayFeature.9"),
               Strings.getLocalized("NGDisplayFeature.10"),
               Strings.getLocalized("general.ok"),
               getPanel());
      }
      requestHistories();
   }

   public void onEventResponse(TransactionChannel tc,int event,int argument,ErrorInfo info) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            getWindow().unlockNavigation();
         }
      });
      MessageDialog.showError(
            Strings.getLocalized("general.error.settings.title"),
            Strings.getLocalized("general.error.settings.description")
            + (Logger.isDebugEnabled() && info != null ? " " + info.message + "." : ""),
            Strings.getLocalized("general.ok"),
            getPanel());
   }

   /**
    * Shows the entries of one history, latest first.
    */
   private void selectEntry(int index) {
      currentEntry = list.get(index);
      List<LinkHistory.HistoryEntry> entries = new ArrayList<LinkHistory.HistoryEntry>(currentEntry.getEntries());
      Collections.reverse(entries);
      tableModel.setRowCount(0);
      for (LinkHistory.HistoryEntry entry : entries) {
         tableModel.addRow(new Object[] {
               entry.getDate() != null ? dateFormat.format(entry.getDate()) : "",
               entry.getUrl(),
               Strings.getLocalized(entry.isState() ? "NGDisplayFeature.4" : "NGDisplayFeature.5") });
      }
      clearButton.setEnabled(true);
   }
}
