/*
 * Implements a Swing settings page that lets an administrator edit time schedules for each
 * profile, held as FilterTime entries in a map keyed by profile name. stop() sends a type 24
 * request with code 1. The type 24 code 1 reply is routed through onResponse to loadSettings,
 * which rebuilds the map, keeps the raw bytes for reverting and hands the entries to showEntries.
 * Picking a profile in the combo runs selectEntry, which fills the schedule grid, the optional
 * extra grid and the checkboxes. Saving copies the grids back into the current entry, serializes
 * the whole map and sends code 2; onSaved or onEventResponse then re-enables the buttons and
 * unlocks navigation. The list, items, currentEntry and savedData fields are shared by the UI
 * callbacks and the response handlers.
 */
package as.you.client.ui.panels;

import as.you.b.c.Console;
import app.killer.KillerConstants;
import as.you.app.home.profiles.model.FilterTime;
import as.you.wish.localization.Strings;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.b.Icons;
import as.you.wish.b.MessageDialog;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class TimeFeaturePanel extends ItemStore<FilterTime>
      implements KillerConstants, TransactionChannel.ResponseHandler
{
   /**
    * Passed to ScheduleGridPanel as its border and grid colours.
    */
   private Color borderColor = new Color(0xDD1C05);
   private Color gridColor = new Color(0x1CDD05);
   /**
    * Read once per instance; when false, extraBox and extraTable are never created and stay null,
    * so every use of them is guarded by this flag.
    */
   private final boolean extraFeature = Console.hasExtraFeature;
   private final String introText = extraFeature
         ? Strings.getLocalized("NGTimeFeature.4.new")
         : Strings.getLocalized("NGTimeFeature.4.old");
   private final String extraLabel = Strings.getLocalized("NGTimeFeature.5");
   private JButton saveButton;
   private JButton cancelButton;
   // serialized settings as last loaded or saved, used to revert edits
   private byte[] savedData;
   private ScheduleGridPanel entryTable;
   private DayGridPanel extraTable;
   private JCheckBox enabledBox;
   private JCheckBox extraBox;
   private JComboBox entryCombo;
   private static String platformNote;
   /**
    * platformNote is only assigned for macOS and Windows; on any other OS it stays null and a
    * warning is logged, which matches createPanel showing it only on those two OS types.
    */
   static
   {
      switch (NativeLoader.getOSType()) {
      case MacOS:
         platformNote = Strings.getLocalized("general.account.create.explains.macos")
               + Strings.getLocalized("general.account.create.advice");
         break;
      case Win32:
         platformNote = Strings.getLocalized("general.account.create.explains.windows")
               + Strings.getLocalized("general.account.create.advice");
         break;
      default:
         Logger.warning("Unsupported OS Type="+NativeLoader.getOSType());
         break;
      }
   }
   private Action saveAction =
   new AbstractAction(Strings.getLocalized("general.save")) {
      // Nothing happens until settings have been loaded, since list is null before then.
      public void actionPerformed(ActionEvent ae) {
         if (list != null) {
            try {
               // For each index below dayList.size(), the day list is replaced with a fresh copy
               // of the grid row, so the grid must have at least that many rows. Only currentEntry
               // is written back here.
               for (int i = 0; i < currentEntry.dayList.size(); i++) {
                  ArrayList<Boolean> ebs = new ArrayList<Boolean>();
                  Collections.addAll(ebs,entryTable.getRowFlags(i));
                  currentEntry.dayList.set(i, ebs);
               }
               if (extraFeature) {
                  ArrayList<Integer> ebs = new ArrayList<Integer>();
                  Collections.addAll(ebs,extraTable.getDayValues());
                  currentEntry.connectTimeList.clear();
                  currentEntry.connectTimeList.addAll(0,ebs);
               }
               // The whole items map is serialized, not just the edited entry, so every profile is
               // sent in one save.
               byte[] data = ObjectWriter.toBytes(items);
               AdminMessage2 msg = new AdminMessage2(24,2,0,data);
               sendMessage(msg,TimeFeaturePanel.this);
               // Navigation is locked only after the send succeeds; onSaved or onEventResponse
               // unlocks it. If an exception is thrown, the lock is never taken.
               getWindow().lockNavigation();
            } catch (Exception ex) {
               showError(ex);
            }
         }
      }
   };
   private Action entrySelectAction =
   new AbstractAction() {
      // The combo's selected index is used directly as an index into list, so the combo model and
      // list are expected to share the same order. An index of -1 (no selection) is ignored.
      public void actionPerformed(ActionEvent ae) {
         if (list != null) {
            int index = entryCombo.getSelectedIndex();
            if (index >= 0) {
               selectEntry(index);
            }
         }
      }
   };
   private Action enabledAction =
   new AbstractAction(Strings.getLocalized("NGTimeFeature.0")) {
      // The checkbox state is written straight onto the selected entry, so it is part of items at
      // the next save even without touching the grid.
      public void actionPerformed(ActionEvent ae) {
         if (list != null) {
            list.get(entryCombo.getSelectedIndex()).useFilterList = enabledBox.isSelected();
         }
         if (entryTable != null) {
            setTableEnabled(enabledBox.isSelected());
         }
      }
   };
   private Action extraAction =
   new AbstractAction(Strings.getLocalized("NGTimeFeature.1")) {
      public void actionPerformed(ActionEvent ae) {
         if (list != null) {
            list.get(entryCombo.getSelectedIndex()).useConnectTimerList = extraBox.isSelected();
         }
         if (extraTable != null) {
            setExtraEnabled(extraBox.isSelected());
         }
      }
   };
   private Action cancelAction =
   new AbstractAction(Strings.getLocalized("general.cancel")) {
      // Reverts all entries to the bytes kept in savedData, discarding unsaved edits.
      public void actionPerformed(ActionEvent ae) {
         reloadSettings();
      }
   };
   /**
    * Entry currently shown in the grids; it is null until selectEntry runs and is cleared by
    * loadSettings and reloadSettings before they show new data.
    */
   private FilterTime currentEntry;

   @Override
   public void stop() {
      super.stop();
      sendMessage(new AdminMessage2(24,1,0,null),this);
   }

   @Override
   public String getDescription() {
      return Strings.getLocalized("NGTimeFeature.description");
   }

   @Override
   public String getTitle() {
      return Strings.getLocalized("NGTimeFeature.title");
   }

   @Override
   public Icon getIcon() {
      return Icons.getIcon("Clock");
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
      explains.setText(introText);
      panel.add(explains,g);

      g.gridy += 1;
      g.weighty = 1d;

      JPanel tablePanel = new JPanel(new GridBagLayout());
      GridBagConstraints tg = new GridBagConstraints();
      // The combo lists profile names from NGProfileFeature's model, not from list, so the two
      // must stay aligned by index.
      entryCombo = new JComboBox(NGProfileFeature.getProfileNamesModel());
      entryCombo.setEditable(false);
      entryCombo.setFont(tablePanel.getFont().deriveFont(13f));
      entryCombo.setOpaque(false);
      JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      innerPanel.add(new JLabel(Strings.getLocalized("general.user")));
      entryCombo.setAction(entrySelectAction);
      innerPanel.add(entryCombo);
      tg.gridx = 0;
      tg.gridy = 0;
      tg.weightx = 1.0d;
      tg.weighty = 0d;
      tg.fill = GridBagConstraints.HORIZONTAL;
      tablePanel.add(innerPanel,tg);

      innerPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
      innerPanel.setBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.black));
      innerPanel.setBackground(new Color(0xFBFBFB));
      enabledBox = new JCheckBox(enabledAction);
      enabledBox.setOpaque(false);
      innerPanel.add(enabledBox);

      tg.gridy += 1;
      tg.insets = new Insets(0,0,3,0);
      tablePanel.add(innerPanel,tg);

      // currentEntry may still be null at build time; selectEntry later pushes real data through
      // setData.
      entryTable = new ScheduleGridPanel(borderColor,gridColor,currentEntry);
      // Any cell edit marks the page as active, the same as the checkbox toggles.
      entryTable.addTableModelListener(new TableModelListener() {
         public void tableChanged(TableModelEvent tme) {
            setActive(true);
         }
      });
      entryTable.setBorder(BorderFactory.createLineBorder(Color.BLACK));
      entryTable.setEnabled(false);

      innerPanel = new JPanel(new BorderLayout());
      innerPanel.add(entryTable,BorderLayout.CENTER);

      tg.gridy += 1;
      tg.weighty = 0d;
      tg.insets = new Insets(0,0,13,0);
      tg.fill = GridBagConstraints.BOTH;
      tablePanel.add(innerPanel,tg);

      if (extraFeature) {
         JPanel boxPanel = new JPanel();
         boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.PAGE_AXIS));
         boxPanel.setBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.black));
         boxPanel.setBackground(new Color(0xFBFBFB));
         extraBox = new JCheckBox();
         extraBox.setOpaque(false);
         extraBox.setAction(extraAction);
         boxPanel.add(extraBox);
         boxPanel.add(Box.createVerticalGlue());
         // The leading spaces indent the label relative to the checkbox above it.
         boxPanel.add(new JLabel("       " + extraLabel));
         boxPanel.add(Box.createRigidArea(new Dimension(0, 2)));

         tg.gridy += 1;
         tg.insets = new Insets(0,0,3,0);
         tablePanel.add(boxPanel,tg);

         extraTable = new DayGridPanel();
         extraTable.setBorder(BorderFactory.createLineBorder(Color.BLACK));
         extraTable.setEnabled(false);

         innerPanel = new JPanel(new BorderLayout());
         innerPanel.add(extraTable,BorderLayout.CENTER);

         tg.gridy += 1;
         tg.insets = new Insets(0,0,3,0);
         tablePanel.add(innerPanel,tg);
      }

      panel.add(tablePanel,g);

      g.gridy += 1;
      g.weighty = 1d;

      // Because && binds tighter than ||, the note is shown on every Windows system but on macOS
      // only when the extra feature is off.
      if (NativeLoader.getOSType() == NativeLoader.OSType.Win32 || NativeLoader.getOSType() == NativeLoader.OSType.MacOS && !Console.hasExtraFeature) {
         explains = new JTextArea();
         explains.setOpaque(false);
         explains.setEditable(false);
         explains.setFont(panel.getFont());
         explains.setLineWrap(true);
         explains.setWrapStyleWord(true);
         explains.setText(platformNote);

         panel.add(explains,g);
      }

      g.gridy += 1;
      g.weighty = 0d;
      g.fill = GridBagConstraints.HORIZONTAL;

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      cancelButton = new JButton(cancelAction);
      cancelButton.setEnabled(false);
      cancelButton.setOpaque(false);
      buttonPanel.add(cancelButton);
      saveButton = new JButton(saveAction);
      saveButton.setEnabled(false);
      saveButton.setOpaque(false);
      buttonPanel.add(saveButton);
      panel.add(buttonPanel,g);

      return panel;
   }

   /**
    * Toggling the grid also counts as an edit, so setActive(true) follows.
    */
   protected void setTableEnabled(boolean enabled) {
      entryTable.setEnabled(enabled);
      setActive(true);
   }

   /**
    * Does nothing without the extra feature, since extraTable is then null.
    */
   protected void setExtraEnabled(boolean enabled) {
      if (extraFeature) {
         extraTable.setEnabled(enabled);
         setActive(true);
      }
   }

   /**
    * Dispatches on message type, then on return code. Type 4 code 1 is accepted silently, type 24
    * code 1 loads and code 2 confirms a save, and anything else is only logged. Exceptions from
    * the handlers are shown to the user rather than propagated.
    */
   public void onResponse(TransactionChannel tc,AdminMessage response) {
      try {
         switch (response.getType()) {
         case 4:
            switch (response.getReturnCode()) {
            case 1:
               break;
            default:
               Logger.warning("Unhandled subtype="+response.getReturnCode()+" for "+response);
               break;
            }
            break;
         case 24:
            switch (response.getReturnCode()) {
            case 1:
               loadSettings(response);
               break;
            case 2:
               onSaved(response);
               break;
            default:
               Logger.warning("Unhandled subtype="+response.getReturnCode()+" for "+response);
               break;
            }
            break;
         default:
            Logger.warning("Unhandled type="+response.getType()+" for "+response);
            break;
         }
      } catch (Exception ex) {
         showError(ex);
      }
   }

   private void onSaved(AdminMessage response) {
      setActive(false);
      // Button and navigation updates are posted to the event thread, while the snapshot below
      // runs immediately on the calling thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            saveButton.setEnabled(list != null || entryTable != null);
            cancelButton.setEnabled(list != null);
            getWindow().unlockNavigation();
         }
      });
      try {
         // The snapshot uses the same two-element shape that loadSettings receives, [defaultKey,
         // items map], so a later cancel reverts to the just-saved state instead of the earlier
         // load.
         List data = new ArrayList();
         data.add(defaultKey);
         data.add(items);
         savedData = ObjectWriter.toBytes(data);
      } catch (IOException ex) {
         showError(ex);
      }
      // Argument 1 shows a confirmation dialog; argument 2 and any other value show nothing.
      if (response.getArgument() == 1) {
         MessageDialog.showInfo(
               Strings.getLocalized("general.save.settings.title"),
               Strings.getLocalized("general.save.settings.description"),
               Strings.getLocalized("general.ok"),
               getPanel());
      } else if  (response.getArgument() == 2) {
      }
   }

   private void loadSettings(AdminMessage response) throws IOException {
         // The raw payload is kept unchanged so reloadSettings can rebuild entries from it without
         // another request.
         savedData = response.getPayload();
         List data = (List)ObjectReader.readObject(savedData);
         defaultKey = (String)data.get(0);
         Map map = (Map)data.get(1);
         // A null map leaves items, list and the grids as they were; only defaultKey and savedData
         // change.
         if (map != null) {
            items = new TreeMap(map);
            List<FilterTime> entries = getAll();
            currentEntry = null;
            FilterTime entry = getCurrent();
            // When there is no current entry, one is created for defaultKey and added to both the
            // shown list and the map, so it is included in the next save.
            if (entry == null) {
               entry = createItem(defaultKey);
               entries.add(entry);
               items.put(defaultKey,entry);
            }
            // indexOf returns -1 when the entry is not in the list, and s>0 maps that to 0. For
            // example, an entry at position 3 gives 3, and a missing one gives 0.
            int s = entries.indexOf(entry);
            showEntries(entries,s>0 ? s : 0);
         }
         setActive(false);
   }

   /**
    * Failure path for a request: the detail text from info is only appended when debug logging is
    * on. Afterwards the page reverts to savedData and navigation is unlocked on the event thread.
    */
   public void onEventResponse(TransactionChannel tc,int event,int argument,ErrorInfo info) {
      MessageDialog.showError(
            Strings.getLocalized("general.error.settings.title"),
            Strings.getLocalized("general.error.settings.description")
            + (Logger.isDebugEnabled() ? " " + info.message + "." : ""),
            Strings.getLocalized("general.ok"),
            getPanel());
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            reloadSettings();
            saveButton.setEnabled(list != null || entryTable != null);
            cancelButton.setEnabled(list != null);
            getWindow().unlockNavigation();
         }
      });
   }

   private void reloadSettings() {
      // Does nothing before the first load, because it needs both a shown list and saved bytes.
      if (list != null && savedData != null) {
         try {
            // The combo position is kept so the same profile stays selected after reverting;
            // showEntries falls back to 0 if it is out of range.
            int s = entryCombo.getSelectedIndex();
            currentEntry = null;
            List data = (List)ObjectReader.readObject(savedData);
            // Only element 1, the map, is read back here; defaultKey keeps its current value.
            Map map = (Map)data.get(1);
            if (map != null) {
               items = new TreeMap(map);
               List<FilterTime> entries = getAll();
               showEntries(entries,s);
            }
            setActive(false);
         } catch (Exception ex) {
            showError(ex);
         }
      }
   }

   private void showEntries(final List<FilterTime> entries,final int selected) {
      // list is replaced on the calling thread right away, while the combo and grids are updated
      // later on the event thread. Code running in between sees the new list with the old grid
      // contents.
      list = entries;
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            if (list != null) {
               if (list.size() > 0) {
                  // An out-of-range index falls back to the first entry. For example, selected=5
                  // with 3 entries shows entry 0. An empty list selects nothing but still enables
                  // both buttons.
                  if (selected >= 0 && selected < list.size()) {
                     entryCombo.setSelectedIndex(selected);
                     selectEntry(selected);
                  } else {
                     selectEntry(0);
                  }
               }
               cancelButton.setEnabled(true);
               saveButton.setEnabled(true);
            }
         }
      });
      setActive(false);
   }

   /**
    * Requires 0 <= index < list.size(). Each grid is enabled according to its own flag on the
    * entry, so a grid stays read-only while its checkbox is off.
    */
   private void selectEntry(int index) {
      currentEntry = list.get(index);
      entryTable.setData(currentEntry);
      enabledBox.setSelected(list.get(index).useFilterList);
      entryTable.setEnabled(currentEntry.useFilterList);
      if (extraFeature) {
         extraTable.setValues(currentEntry);
         extraBox.setSelected(list.get(index).useConnectTimerList);
         extraTable.setEnabled(currentEntry.useConnectTimerList);
      }
   }
}
