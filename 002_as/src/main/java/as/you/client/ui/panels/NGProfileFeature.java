/*
 * Builds a settings panel that edits per-user category filter profiles and exchanges them with a
 * background service through admin messages. start registers for two notifications and asks for
 * the category list. The category reply triggers a profile request, and the profile reply fills
 * items, keeps a baseline copy in originalProfiles and refreshes ProfilePanel. The panel's combos
 * and checkboxes write straight into the selected CategoryFilter, and SaveAction serializes all
 * items and sends them back, locking navigation until onResponse or onEventResponse unlocks it. In
 * provider mode, save also compares items with the baseline and, when a profile changed, sends a
 * site list and a weekly schedule built from ProfileManager data.
 */
package as.you.client.ui.panels;

import as.you.app.home.profiles.model.CategoryFilter;
import as.you.app.home.profiles.model.FilterTime;
import as.you.b.DocumentFrameHolder;
import as.you.b.c.CommandLine;
import app.killer.ProfileManager;
import app.killer.profile.ListProfile;
import as.you.like.AdminUtil;
import as.you.like.FileModes;
import as.you.wish.b.Icons;
import as.you.wish.b.MessageDialog;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.localization.Strings;
import as.you.wish.words.UrlFilter;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Feature that owns the profile items, answers service replies and notifications as their handler,
 * and hands out one ProfilePanel. The constructor asserts that only one instance is ever built,
 * and the static getProfileNamesModel reads that instance.
 */
public class NGProfileFeature extends ItemStore<CategoryFilter>
      implements NotificationCenter.Listener, TransactionChannel.ResponseHandler
{
   /**
    * Singleton instance.
    */
   private static NGProfileFeature instance;

   /**
    * Stores the profile management combobox data.
    */
   private final ProfileNamesModel profileNamesModel = new ProfileNamesModel();
   /**
    * Sends the profile state to the service.
    */
   private final SaveAction saveAction = new SaveAction();
   /**
    * Disables the save button while profile list is not received.
    */
   private final JButton saveButton = new JButton(saveAction);
   /**
    * Profile panel displays current profile information.
    */
   private final ProfilePanel panel;
   /**
    * Baseline snapshot of items, filled when a profile list arrives and refilled after a save
    * confirmed outside command-line mode; provider-mode saves compare against it.
    */
   private TreeMap<String, CategoryFilter> originalProfiles;
   /**
    * Names whose profile is new or differs from the baseline; set by SaveAction just before
    * buildBlacklistData and buildProfileData read it.
    */
   private List<String> changedProfileNames;
   /**
    * Names equal to their baseline entry; buildProfileData passes their ProfileManager entries
    * through untouched.
    */
   private List<String> unchangedProfiles;
   /**
    * Indicates whether the vendor mode flag is set.
    */
   private boolean vendorModeEnabled;
   /**
    * Indicates whether STRICT flag is set.
    */
   private boolean strictEnabled;
   
   /**
    * Indicates whether the provider mode is active.
    */
   private boolean providerModeEnabled;
   
   /**
    * Text shown in the top row of ProfilePanel, made by joining two localized strings.
    */
   private static final String explainText =
         Strings.getLocalized("NGProfileFeature.0") + Strings.getLocalized("NGProfileFeature.1");
   /**
    * Set only by the static block below; on systems other than the two handled there it stays
    * null, so the advice area shows no text.
    */
   private static String adviceText;
   
   static {
      // Chooses the OS-specific explanation and appends the shared advice string to it.
      switch (NativeLoader.getOSType()) {
      case MacOS :
         adviceText = Strings.getLocalized("general.account.create.explains.macos") +
         Strings.getLocalized("general.account.create.advice");
         break;
      case Win32:
         adviceText = Strings.getLocalized("general.account.create.explains.windows") +
         Strings.getLocalized("general.account.create.advice");
         break;
      default:
         Logger.warning("Unsupported OS Type=" + NativeLoader.getOSType());
      }
   }

   /**
    * For use by other features.
    *
    * @return Model storing profile names.
    */
   public static ProfileNamesModel getProfileNamesModel() {
      // Throws NullPointerException if called before the constructor has set instance;
      // ProfilePanel's profileCombo initializer depends on this being set already.
      return instance.profileNamesModel;
   }

   public NGProfileFeature() {
      assert instance == null : "Should only create a single instance of " + getClass().getName();
      // instance must be assigned before ProfilePanel is built, because its field initializer
      // calls getProfileNamesModel, which reads instance.
      instance = this;

      panel = new ProfilePanel();
   }

   @Override
   public void start() {
      /* Reads the provider mode flag. */
      providerModeEnabled = Environment.getFlag();

      /* Listens to category and profile notifications. */
      NotificationCenter nc = getWindow().getHolder().getListeners();
      // Selector 0 and 1 given here are the values onNotification switches on: 0 for category
      // changes, 1 for loaded profiles.
      nc.addObserver(this, 0, "CPXoolooCategoriesDidChange", null);
      nc.addObserver(this, 1, "CPXoolooProfilesDidLoad", null);

      /* Requests category list. */
      sendMessage(new AdminMessage2(21, 2, 0, null), this);

      /* Requests the mode flags. */
      if (!providerModeEnabled) {
         // Flag replies come back as type 3 with return codes 10 and 11 and are read by
         // handleFlagMessage; in provider mode these flags are never requested and stay false.
         sendMessage(new AdminMessage(3, 10, 0, null), this);
         sendMessage(new AdminMessage(3, 11, 0, null), this);
      }
   }

   @Override
   public String getTitle() {
      return Strings.getLocalized("NGProfileFeature.title");
   }

   @Override
   public String getDescription() {
      return Strings.getLocalized("NGProfileFeature.description");
   }

   @Override
   public Icon getIcon() {
      return Icons.getIcon("users");
   }

   /**
    * Receives the list shown by the panel; a null list hides the combos and disables saving.
    */
   public void setProfiles(List<CategoryFilter> list) {
      if (Logger.isDebugEnabled())
         Logger.debug("setProfiles(" + list + ")");

      this.list = list;
      /* Rebuilds the list of available modes. */
      updatePanel();
      // Saving stays off until a profile list has arrived, so SaveAction never serializes before
      // items exist.
      saveButton.setEnabled(getList() != null);
   }
   
   /**
    * Order matters: reloadCurrentProfile sets selectedProfile through loadProfile before
    * showProfiles reads it.
    */
   private void updatePanel() {
      /* Displays profile information, current profile first. */
      reloadCurrentProfile();
      panel.showProfiles(getList());
   }

   public void setCategories(List<String> list) {
      panel.setCategoryNames(list);
   }

   @Override
   public ProfilePanel createPanel() {
      return panel;
   }

   /**
    * Two filters count as equal when category count, mode and category bits match and names match
    * ignoring case; for example "Kid" and "kid" with identical settings are the same.
    */
   protected boolean isSameProfile(CategoryFilter lhs, CategoryFilter rhs)
   {
      if(lhs.categoryCount != rhs.categoryCount) return false;
      if(!lhs.getName().equalsIgnoreCase(rhs.getName())) return false;
      if(lhs.filterMode != rhs.filterMode) return false;
      if(lhs.categories.getBits() != rhs.categories.getBits()) return false;
      return true;
   }
   /**
    * Copies both value sets, sorts them by name, and returns true only when every value of
    * CurrentProfile is contained in TempProfiles' values as judged by CategoryFilter's equals.
    */
   protected boolean hasSameProfiles (TreeMap<String, CategoryFilter> TempProfiles,
                     TreeMap<String, CategoryFilter> CurrentProfile)
   {
   
      List<CategoryFilter> copy0= new ArrayList<CategoryFilter>(TempProfiles.values());
      List<CategoryFilter> copy1= new ArrayList<CategoryFilter>(CurrentProfile.values());
      Collections.sort(copy0,new Comparator<CategoryFilter>(){
         public int compare(CategoryFilter a, CategoryFilter b){
            return a.getName().compareTo(b.getName());
         }
      });
      Collections.sort(copy1,new Comparator<CategoryFilter>(){
          public int compare(CategoryFilter a, CategoryFilter b){
             return a.getName().compareTo(b.getName());
          }
       });      
      if(!copy0.containsAll(copy1)) return false;
         
      return true;
   }

   /**
    * Sends serialized profiles through a given frame holder instead of the default channel, then
    * locks navigation until a reply or error unlocks it.
    */
   public void sendProfiles(byte[] data, DocumentFrameHolder holder) {
      sendMessageVia(new AdminMessage2(21, 1, 0, data), this, holder);
      getWindow().lockNavigation();
   }
   
   /**
    * Ensures the current profile exists and is displayed. If getCurrent finds none, a new item is
    * created under defaultKey and added to both items and the list, so the panel always has a
    * profile to load.
    */
   private void reloadCurrentProfile() {
      List<CategoryFilter> profileList = getList();
      if (profileList != null) {
         CategoryFilter p1 = getCurrent();
         if (p1 == null) {
            p1 = createItem(defaultKey);
            items.put(defaultKey, p1);
            profileList.add(p1);
         }
         // indexOf depends on CategoryFilter's equals; a miss only shows an error dialog and
         // leaves the panel on its previous profile.
         int index1 = profileList.indexOf(p1);
         if (index1 < 0) {
            MessageDialog.createError("Error while reloading profile",
                  "Could not find profile \"" + p1.getName() + "\" in " + profileList, "OK", null).show();
         } else {
            panel.loadProfile(profileList.get(index1));
         }
      }
   }

   /**
    * Error path of any sent message: logs, schedules unlocking of navigation on the event thread,
    * then shows the localized settings error with the error text.
    */
   public void onEventResponse(TransactionChannel channel, int state, int opcode, ErrorInfo error) {
      Logger.warning("Error while setting profiles: " + error);
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            /* Repaints the window. */
            getWindow().unlockNavigation();
         }
      });

      /* Displays the error message. */
      JOptionPane.showMessageDialog(null, Strings.getLocalized("general.error.settings.description") +
                                          ":\n" + error,
                                    Strings.getLocalized("general.error.settings.title"),
                                    JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Replies are routed by message type: 3 carries mode flags, 21 carries category, profile and
    * save results; any other type is only logged.
    */
   public void onResponse(TransactionChannel channel, AdminMessage response) {
      /* Dispatches flag (3) and profile (21) responses. */
      switch (response.getType()) {
      case 3:
         handleFlagMessage(response);
         break;
      case 21:
         handleProfileMessage(response);
         break;
      default:
         Logger.warning("Unhandled message type=" + response.getType());
      }
   }

   /**
    * Handles server responses for profile commands.
    *
    * @param message Message received from the server.
    */
   private void handleProfileMessage(AdminMessage message) {
      // Return code 0 is the profile list, 1 a confirmed save, 2 the category names; others fall
      // through to the warning.
      switch (message.getReturnCode()) {
      case 0:
         /* User current profiles. */
         handleProfileList(message);
         return;
      case 1:
         /* User profile have been changed. */

         /* Updates the save button state. */
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // Save is re-enabled and navigation unlocked on the event thread, reversing the
               // lock taken when the save was sent.
               saveButton.setEnabled(list != null);

               /* Repaints the window. */
               getWindow().unlockNavigation();
            }
         });

         /* Information message. */
         if (CommandLine.argsSet)
         {
            if(CommandLine.parentMode)
            {
               MessageDialog.showInfo(Strings.getLocalized("general.save.settings.title"),
                  Strings.getLocalized("NGProfileFeature.3"),
                  Strings.getLocalized("general.ok"), getPanel());
            }
            else if (CommandLine.adoMode)
            {
               MessageDialog.showInfo(Strings.getLocalized("general.save.settings.title"),
                  Strings.getLocalized("NGProfileFeature.4"),
                  Strings.getLocalized("general.ok"), getPanel());
            }
            else if (CommandLine.childMode)
            {
               MessageDialog.showInfo(Strings.getLocalized("general.save.settings.title"),
                  Strings.getLocalized("NGProfileFeature.5"),
                  Strings.getLocalized("general.ok"), getPanel());
               FileModes.openUrl(Strings.getLocalized("xoolooSite.url"));
            }
            else
            {
               MessageDialog.showError(Strings.getLocalized("general.save.settings.title"),
                  Strings.getLocalized("NGProfileFeature.6"),
                  Strings.getLocalized("general.ok"), getPanel());
            }
         }
         else
         {
            MessageDialog.showInfo(Strings.getLocalized("general.save.settings.title"),
            Strings.getLocalized("general.save.settings.description"),
            Strings.getLocalized("general.ok"), getPanel());
            
            // The baseline is refreshed only in this branch; after a command-line save, later
            // comparisons still use the older snapshot.
            originalProfiles.clear();
            for(String key: items.keySet())
               originalProfiles.put(key, new CategoryFilter(items.get(key)));

         }
         return;
      case 2:
         /* Category names. */
         handleCategoriesMessage(message);
         return;
      }

      Logger.warning("Unhandled message subType " + message.getReturnCode() + " for " + message);
   }

   /**
    * Handles categories display.
    *
    * @param message Message containing the category list.
    */
   private void handleCategoriesMessage(AdminMessage message) {
      // A null payload or a read failure leaves list null, which disables the combos, shows the
      // license error label and clears the profiles.
      List<String> list = null;

      if (message.getPayload() != null) {
         try {
            /* Reads object placed on the payload. */
            list = (List<String>) ObjectReader.readObject(message.getPayload());
         } catch (IOException e) {
            Logger.logException(e);
            /* Displays the error message. */
            MessageDialog.showError("Error when getting categories",
                                    e.getClass().getName() + ": " + e.getMessage(),
                                    "OK", getPanel());
         }
      }

      setCategories(list);
      if (list != null) {
         // Categories must exist before profiles are requested; the reply comes back as return
         // code 0 for handleProfileList.
         sendMessage(new AdminMessage2(21, 0, 0, null), this);
      } else {
         setProfiles(null);
      }
   }

   /**
    * Handles profile getting, if they were modified in the server,
    * display must be updated.
    *
    * @param message Message containing profiles.
    */
   private void handleProfileList(AdminMessage message) {
      try {
         // The payload is a two-element list: index 0 is the default profile key, index 1 the map
         // of profiles by name.
         List<Object> list = (List<Object>) ObjectReader.readObject(message.getPayload());
         defaultKey = (String) list.get(0);
         Map<String, CategoryFilter> profiles = (Map<String, CategoryFilter>) list.get(1);
         // A null map leaves items, the baseline and the panel unchanged, although defaultKey has
         // already been replaced.
         if (profiles != null) {
            // Copies into a TreeMap so items iterate in sorted key order.
            items = new TreeMap<String, CategoryFilter>(profiles);
            if (Logger.isDebugEnabled())
               Logger.debug("Received current user=" + defaultKey + " and storage=" + items);
            /* Keeps a copy of the received profiles to detect changes on save. */
            originalProfiles= new TreeMap<String, CategoryFilter>();
            Iterator<Map.Entry<String, CategoryFilter>> stIt = items.entrySet().iterator();
            while (stIt.hasNext()) {
               Map.Entry<String, CategoryFilter> st = stIt.next();
               originalProfiles.put(st.getKey(), new CategoryFilter(st.getValue()));
            }
            // Passing getAll rebuilds the displayed list from the new items.
            setProfiles(getAll());
         }
      } catch (Throwable e) {
         Logger.logException(e);

         /* Displays the error message. */
         JOptionPane.showMessageDialog(null, e.getClass().getName() + ": " + e.getMessage(),
                                       "Error when getting user profiles",
                                       JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Handles flag state setting, if the mode change, the display is updated.
    *
    * @param message Message containing the flag state.
    */
   private void handleFlagMessage(AdminMessage message) {
      // Any nonzero argument means the flag is on.
      boolean enabled = message.getArgument() != 0;
      switch (message.getReturnCode()) {
      case 10:
         // The panel is refreshed only when a flag actually changes, which rebuilds the mode combo
         // to add or drop the matching entry.
         if (enabled != vendorModeEnabled) {
            vendorModeEnabled = enabled;
            panel.refresh();
         }
         break;
      case 11:
         if (enabled != strictEnabled) {
            strictEnabled = enabled;
            panel.refresh();
         }
         break;
      default:
         Logger.warning("Unhandled message subType " + message.getReturnCode() + " for " + message);
      }
   }

   public void onNotification(int sel, Notification notification) {
      switch (sel) {
      case 0:
         // The category list arrives in the notification's user info under "categories"; a null
         // info map is ignored.
         Map<?, ?> map = notification.getUserInfo();
         if (null != map) {
            // The service sends the category list serialized, as bytes.
            try {
               setCategories((List<String>) ObjectReader.readObject((byte[]) map.get("categories")));
            } catch (IOException e) {
               Logger.logException(e);
            }
         }
         break;
      case 1:
         // A profile load notification re-runs the whole chain: categories first, then profiles.
         sendMessage(new AdminMessage2(21, 2, 0, null), this);
         break;
      default:
         Logger.warning("Unhandled notification " + notification + " with sel " + sel);
      }
   }

   /**
    * Returns this feature as the response handler.
    */
   public TransactionChannel.ResponseHandler getListener() {
      return this;
   }

    /**
     * Reads the named rule file from the "resource/" folder found by the system class loader. Any
     * failure, such as a missing folder or a resource outside the file system, yields a UrlFilter
     * built with no file.
     */
    private UrlFilter loadRuleSet(String name) {
      try {
         File file = new File(new File(ClassLoader.getSystemResource("resource/").toURI()), name);
         return new UrlFilter(file);
      }catch(Exception e) {
         return new UrlFilter();
      }
    }
    
    /**
     * Loaded anew on each call; nothing is cached.
     */
    public UrlFilter getBlacklist() {
       return loadRuleSet("blacklist.txt");
    }
    
    public UrlFilter getWhitelist() {
       return loadRuleSet("whitelist.txt");
    }

   /**
    * Builds the serialized site list sent on a provider-mode save. It starts from the file
    * whitelist and blacklist, then either appends the fixed site list or strips it, and may return
    * null.
    */
   public byte[] buildBlacklistData() throws IOException {
      byte[] data = null;
      boolean IntermediateProfile = false;
      ListProfile profile = new ListProfile();
      // Fixed site entries added to the blacklist when a changed profile is in mode 5 and removed
      // from it when no profile is.
      String[] isocial = { "tunispace.com/",
                           "faceommek.com/",
                           "facemook.com/",
                           "drdcha.com/",
                           "123people.fr/",
                           "badoo.com/",
                           "bebo.com",
                           "dailymotion.com/",
                           "copainsdavant.linternaute.com/",
                           "facebook.com/",
                           "friendster.com/",
                           "wave.google.com",
                           "hi5.com/",
                           "identi.ca",
                           "jaiku.com",
                           "linkedin.com/",
                           "maktoob.com/",
                           "meetic.com/",
                           "mixi.co.jp/",
                           "mobiluck.com",
                           "myspace.com/",
                           "netlog.com/",
                           "netvibes.com/",
                           "orkut.com/",
                           "skyrock.com/blog/",
                           "soup.io/",
                           "trombi.com/",
                           "tumblr.com/",
                           "twitter.com/",
                           "viadeo.com/",
                           "virb.com/",
                           "xing.com/",
                           "youtube.com/",
                           "ziki.com/" };
      profile.whitelist = new ArrayList<String>(getWhitelist().getUrls());
      profile.blacklist = new ArrayList<String>(getBlacklist().getUrls());

      // Scans every profile, changed or not, for mode 5.
      for(CategoryFilter cat : items.values())
         if(cat.filterMode == CategoryFilter.FILTER_MODE_5)
            IntermediateProfile = true;

      if(IntermediateProfile){
         /* Sends the social network list only if a changed profile uses mode 5. */
         for (String name : changedProfileNames){
            final CategoryFilter item = items.get(name);
            if(item.filterMode == CategoryFilter.FILTER_MODE_5){
               profile.enabled = true;
               profile.blacklist.addAll(Arrays.asList(isocial));
               return ObjectWriter.toBytes(profile);
            }
         }
      }
      else{
         // Without any mode-5 profile the fixed sites are removed from the file blacklist, and the
         // list is switched on only if something remains in either list; for example an empty
         // whitelist and a blacklist holding just the fixed sites gives enabled false.
         for(String sn : isocial)
            profile.blacklist.remove(sn);
         /* No profile uses mode 5: the social network list is removed. */
         profile.enabled = !(profile.blacklist.isEmpty() && profile.whitelist.isEmpty());
         data = ObjectWriter.toBytes(profile);
      }
      return data;
   }
   
   /**
    * Unchanged profiles are passed through as read from ProfileManager. Each changed name must be
    * present there as a FilterTime. Mode 5 gets the working-week schedule with the filter list on.
    * Other modes get the full week with it off.
    */
   public byte[] buildProfileData() throws IOException {
      // Requires changedProfileNames and unchangedProfiles to have been set by SaveAction; a
      // changed name missing from ProfileManager gives a null filter and a NullPointerException
      // when its fields are set.
      final Map<String,?> profiles = ProfileManager.getInstance().getAllProfiles();
      final Map<String,Object> updatedProfiles = new HashMap<String,Object>();
      final List<Boolean> workingDay = new ArrayList<Boolean>();
      final List<List<Boolean>> workingWeek = new ArrayList<List<Boolean>>();
      final List<Boolean> fullDay = new ArrayList<Boolean>();
      final List<List<Boolean>> fullWeek = new ArrayList<List<Boolean>>();
      
      // Each day has 17 slots: the working day marks slots 1 to 14 true and slots 0, 15 and 16
      // false, while the full day marks all 17 true.
      for(int i = 0; i<17; i++){
         workingDay.add((i != 0 && i != 15 && i != 16)?Boolean.TRUE:Boolean.FALSE);
         fullDay.add(Boolean.TRUE);
      }
      
      // All seven entries of a week refer to the same day list object.
      for(int i = 0; i<7; i++){
         workingWeek.add(i, workingDay);
         fullWeek.add(i, fullDay);
      }
      
      for(String name : unchangedProfiles){
         updatedProfiles.put(name, profiles.get(name));
      }
      for(String name : changedProfileNames){
         final FilterTime filter = (FilterTime)profiles.get(name);
         final CategoryFilter item = items.get(name);
         // The schedule is replaced, not merged: dayList is cleared first, so a profile's old days
         // never remain.
         if(item.filterMode == CategoryFilter.FILTER_MODE_5){
            filter.useFilterList = true;
            filter.dayList.clear();
            filter.dayList.addAll(workingWeek);
         } else {
            filter.useFilterList = false;
            filter.dayList.clear();
            filter.dayList.addAll(fullWeek);
         }
         updatedProfiles.put(name, filter);
      }
      return ObjectWriter.toBytes(updatedProfiles);
   }

   /**
    * Triggers the save action from outside the panel.
    */
   public void externalSave() {
      // Goes through the same path as the button, including the check that a profile list has
      // arrived.
      saveAction.actionPerformed(new ActionEvent(this, 0, "externalSave"));
   }

   /**
    * Swing view of one profile at a time. The profile combo picks which CategoryFilter is shown,
    * the mode combo and checkboxes edit that object in place, and the save button row sits at the
    * bottom.
    */
   public class ProfilePanel extends JPanel {
      /**
       * Displays panel depending on the selected options.
       */
      private JPanel listPanel;
      /**
       * Mode selection combobox.
       */
      private JComboBox modeCombo;
      /**
       * Profile names.
       */
      private JComboBox profileCombo = new JComboBox(getProfileNamesModel());
      /**
       * Category checkboxes list.
       */
      private List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
      /**
       * Currently displayed profile.
       */
      private CategoryFilter selectedProfile;
      /**
       * Mode selection combo box's model.
       */
      private ModeComboModel modeModel = new ModeComboModel();

      public ProfilePanel() {
         // Four rows stacked vertically: explanation text with weight 0.3, the profile and mode
         // block with weight 1, advice text with weight 1, and the save button row with weight 0.
         super(new GridBagLayout());

         /* Adds the explanation message. */
         GridBagConstraints constraints = new GridBagConstraints();
         constraints.gridx = 0;
         constraints.gridy = 0;
         constraints.weightx = 1.0;
         constraints.weighty = 0.3;
         constraints.fill = GridBagConstraints.BOTH;
         constraints.anchor = GridBagConstraints.NORTHWEST;

         JTextArea text = new JTextArea();
         text.setOpaque(false);
         text.setEditable(false);
         text.setFont(getFont());
         text.setLineWrap(true);
         text.setWrapStyleWord(true);
         text.setText(explainText);
         add(text, constraints);
         constraints.gridy++;
         constraints.weighty = 1.0;

         JPanel listPane = new JPanel(new GridBagLayout());
         GridBagConstraints panelConstraints= new GridBagConstraints();

         /* Combo box displaying profile names. */
         profileCombo.setEditable(false);
         // The profile combo's model is the shared ProfileNamesModel, so its index order matches
         // the feature's list order.
         profileCombo.setFont(getFont().deriveFont(13.0f));
         profileCombo.setOpaque(false);
         profileCombo.setAction(new ProfileSelectAction());

         JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
         p.add(new JLabel(Strings.getLocalized("general.user")));
         p.add(profileCombo);

         panelConstraints.gridx = 0;
         panelConstraints.gridy = 0;
         panelConstraints.weightx = 1.0;
         panelConstraints.weighty = 0.0;
         panelConstraints.fill = GridBagConstraints.HORIZONTAL;

         listPane.add(p, panelConstraints);

         p = new JPanel(new FlowLayout(FlowLayout.LEADING));
         // providerModeEnabled is set in start, so this fixed size applies only if the panel is
         // built after start.
         if (providerModeEnabled) {
            p.setPreferredSize(new Dimension(570, 50));
         }
         p.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));
         p.setBackground(new Color(0xFBFBFB));

         JLabel label = new JLabel(Strings.getLocalized("NGProfileFeature.2"));
         p.add(label);

         /* Mode selection combobox. */
         modeCombo = new JComboBox(modeModel);
         modeCombo.setOpaque(false);
         modeCombo.setEditable(false);

         // On macOS the mode label and combo use an 11-point font.
         if (NativeLoader.getOSType() == NativeLoader.OSType.MacOS) {
            label.setFont(modeCombo.getFont().deriveFont(11.0f));
            modeCombo.setFont(modeCombo.getFont().deriveFont(11.0f));
         }

         modeCombo.setAction(new ModeAction());
         p.add(modeCombo);

         panelConstraints.gridy++;
         panelConstraints.insets = new Insets(0, 0, 5, 0);

         listPane.add(p, panelConstraints);

         // Placeholder that setCategoryNames later fills with the checkbox list or the error
         // label.
         listPanel = new JPanel(new BorderLayout());
         panelConstraints.gridy++;
         panelConstraints.weighty = 1.0;
         panelConstraints.fill = GridBagConstraints.BOTH;
         listPane.add(listPanel, panelConstraints);

         add(listPane, constraints);

         constraints.gridy++;
         constraints.weighty = 1.0;

         text = new JTextArea();
         text.setOpaque(false);
         text.setEditable(false);
         text.setFont(getFont());
         text.setLineWrap(true);
         text.setWrapStyleWord(true);
         text.setText(adviceText);
         add(text, constraints);

         constraints.gridy++;
         constraints.weighty = 0.0;
         constraints.fill = GridBagConstraints.HORIZONTAL;
         
         p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
         saveButton.setOpaque(false);
         p.add(saveButton);

         add(p, constraints);
      }

      /**
       * Selects current profile and show them in the combobox.
       *
       * @param list List of available profiles.
       */
      public void showProfiles(List<CategoryFilter> list) {
         // With no profiles both combos are hidden, so no profile or mode can be picked.
         if (list == null || list.isEmpty()) {
            modeCombo.setVisible(false);
            profileCombo.setVisible(false);
         } else {
            /* Keeps the same profile selected while the names are refreshed. */
            final CategoryFilter tmpSelectedProfile = selectedProfile;

            /* Updates the profile list. */
            getProfileNamesModel().refreshNames();

            // updatePanel runs reloadCurrentProfile before showProfiles, so selectedProfile was
            // set just before this point, and loadProfile synchronizes on it.
            loadProfile(tmpSelectedProfile);
            modeCombo.setVisible(true);
            profileCombo.setVisible(true);
         }
      }

      /**
       * Called when the display must be updated.
       */
      public void refresh() {
         // selectedProfile is cleared while the modes are rebuilt: rebuilding changes the combo's
         // selection, which can fire ModeAction, and with a null profile that action cannot
         // overwrite the profile's mode.
         final CategoryFilter profile = selectedProfile;
         selectedProfile = null;
         modeModel.rebuildModes();
         // The saved profile is reloaded afterwards to reselect its mode and checkboxes.
         if (profile != null) {
            loadProfile(profile);
         }
      }

      protected void onEnabledChanged(boolean enabled) {
         refresh();
      }

      /**
       * Sets categories according to profile information.
       *
       * @param list List of category names.
       */
      public void setCategoryNames(List<String> list) {
         // Replaces the whole list view, so calling it again with a new list leaves no old rows
         // behind.
         listPanel.removeAll();
         listPanel.add(buildCategoryList(list), BorderLayout.CENTER);
         validate();
      }

      /**
       * Enables or disables a profile category.
       *
       * @param index Index of category.
       * @param set True to enable the category.
       */
      private void setCheckedItem(int index, boolean set) {
         // Ignores clicks when no profile is shown or when the index is past the profile's
         // category count; for example with 4 categories, index 5 changes nothing.
         if (selectedProfile != null && selectedProfile.categories != null) {
            if (index < selectedProfile.getCategoryCount()) {
               selectedProfile.categories.setFlag(index, set);
            }
         }
      }

      /**
       * Displays category with checkboxes.
       *
       * @param list List of category names.
       * @return Return the panel containing categories.
       */
      private JComponent buildCategoryList(List<String> list) {
         JComponent comp;

         // A null list means no categories could be read; both combos are disabled and an error
         // label replaces the checkboxes.
         boolean enable = list != null;
         /* Enabled only if categories are received. */
         modeCombo.setEnabled(enable);
         profileCombo.setEnabled(enable);

         if (enable) {
            // A new list replaces the boxes of the previous one, so indexes match the new list.
            checkBoxes.clear();
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;

            ActionListener listener = new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                  JCheckBox checkBox = (JCheckBox) event.getSource();
                  if (checkBox != null) {
                     // The checkbox's position in checkBoxes is the category index, since boxes
                     // are added in list order.
                     int index = checkBoxes.indexOf(checkBox);
                     if (index >= 0) {
                        setCheckedItem(index, checkBoxes.get(index).isSelected());
                     }
                  }
               }
            };

            for (int i = 0; i < list.size(); i++) {
               JPanel itemPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
               itemPanel.setAlignmentX(0.1f);
               // Rows alternate gray and near-white starting with gray at index 0; only the last
               // row gets a bottom border, so with 3 rows just row 2 closes the box.
               itemPanel.setBackground((i % 2 == 0) ? new Color(0xE8E8E8) : new Color(0xFBFBFB));
               itemPanel.setBorder(BorderFactory.createCompoundBorder(
                      BorderFactory.createMatteBorder(1, 1, (i == list.size() - 1)?1:0, 1, Color.black),
                                                                     BorderFactory.createEmptyBorder(0, 60, 0, 0)));
               JCheckBox box = new JCheckBox(Strings.getLocalized(list.get(i)));
               checkBoxes.add(box);
               box.setBorder(null);
               // Checkboxes start disabled; ModeAction enables them for modes that allow editing.
               box.setEnabled(false);
               box.addActionListener(listener);
               box.setBackground(itemPanel.getBackground());
               itemPanel.add(box);
               panel.add(itemPanel, c);
               c.gridy++;
            }

            // A final filler panel takes the spare vertical space so the rows stay at the top.
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            panel.add(new JPanel(), c);

            // More than 5 categories are wrapped in a scroll pane; 5 or fewer are shown directly.
            if (list.size() > 5) {
               JScrollPane pane = new JScrollPane(panel);
               pane.setBorder(null);
               comp = pane;
            } else {
               comp = panel;
            }
         } else {
            JPanel p = new JPanel();
            JLabel l = new JLabel(Strings.getLocalized("general.license.error"));
            l.setFont(p.getFont().deriveFont(Font.BOLD, 16.0f));
            p.add(l);
            comp = p;
         }

         return comp;
      }

     /**
      * Makes profile the edited object, then selects its name and mode and ticks its checkboxes.
      * The loop assumes checkBoxes holds at least getCategoryCount entries, or get throws
      * IndexOutOfBoundsException.
      */
     private void loadProfile(CategoryFilter profile) {
        if (Logger.isDebugEnabled())
           Logger.debug("loadProfile(" + profile + ")");

        selectedProfile = profile;
        synchronized(selectedProfile) {
           /* Selects profile name. */
           String profileName = profile.getName();
           // Selecting the name and mode can fire the combos' actions; since selectedProfile is
           // already set, ModeAction writes the selected mode back into this same profile.
           profileCombo.setSelectedItem(profileName);
           /* Selects mode. */
           modeModel.selectMode(profile.filterMode);
           /* Checks category checkboxes. */
           int n = profile.getCategoryCount();
           for (int i = 0; i < n; i++) {
              checkBoxes.get(i).setSelected(profile.categories.isSet(i));
           }
        }
     }

      /**
       * Action taking place when a user select a profile.
       */
      private class ProfileSelectAction extends AbstractAction {
          public void actionPerformed(ActionEvent event) {
              // The combo index maps directly to the feature's list, because ProfileNamesModel
              // adds names in list order.
              int index = ((JComboBox)event.getSource()).getSelectedIndex();
              if (index >= 0) {
                  CategoryFilter profile = NGProfileFeature.this.list.get(index);
                  assert profile != null : "Should have found a profile at index " + index + " in "
                        + NGProfileFeature.this.list;
                  loadProfile(profile);
              }
          }
      }
      /**
       * Action taking place when profile mode changes, it enables or disables the
       * checkboxes and stores the mode in the selected profile.
       */
      private class ModeAction extends AbstractAction {
         public void actionPerformed(ActionEvent arg0) {
            boolean enabled;
            // getMode returns an index into modeLabels, or 6 when the selection matches no label.
            int mode = modeModel.getMode();

            switch (mode) {
            // Modes 1, 3 and 5 make the checkboxes editable; every other value greys them out, and
            // values outside 0 to 5 are also logged.
            case 1:
            case 3:
            case 5:
               /* Category checkboxes are editable in these modes. */
               enabled = true;
               break;
            default:
               enabled = false;
               if (mode < 0 || mode > 5) {
                  Logger.warning("Unsupported mode=" + mode);
               }
            }

            /* Grays checkboxes according to mode. */
            for (JCheckBox box : checkBoxes) {
               box.setEnabled(enabled);
            }

            // Writes the mode into the shown profile even when it comes from 6 for an unmatched
            // label; the change only reaches the service on save.
            if (selectedProfile != null) {
               selectedProfile.filterMode = mode;
            }
         }
      }

      /**
       * The mode index equals the label's position in modeLabels, and rebuildModes controls which
       * labels are offered.
       */
      class ModeComboModel extends DefaultComboBoxModel {
         /** Available profile modes. */
         private String[] modeLabels = new String[] {
            Strings.getLocalized("NGProfileFeature.nofilter"),
            Strings.getLocalized("NGProfileFeature.dynamic"),
            Strings.getLocalized("NGProfileFeature.intermediate"),
            Strings.getLocalized("NGProfileFeature.strict"),
            Strings.getLocalized("NGProfileFeature.xooloo"),
            Strings.getLocalized("NGProfileFeature.topnet"),
         };  

         public ModeComboModel() {
            rebuildModes();
         }

         /**
          * (Re-)builds the list of modes in the mode combo box.
          */
         public void rebuildModes() {
            // Labels 0 and 1 are always offered; 3, 4 and 5 appear only when the strict, vendor or
            // provider flag is set.
            removeAllElements();
            addElement(modeLabels[0]);
            addElement(modeLabels[1]);
            if (strictEnabled) {
               addElement(modeLabels[3]);
            }
            if (vendorModeEnabled) {
               addElement(modeLabels[4]);
            }
            if (providerModeEnabled) {
               addElement(modeLabels[5]);
            }
            fireContentsChanged(this, 0, getSize() - 1);
         }

         public void selectMode(int mode) {
            // Looks up the label by mode number, so a mode outside 0 to 5 throws
            // ArrayIndexOutOfBoundsException.
            setSelectedItem(modeLabels[mode]);
         }

         public int getMode() {
            Object item = getSelectedItem();
            int i = 0;

            // Linear search by label text; for example selecting the fourth label returns 3.
            while (i < modeLabels.length && !modeLabels[i].equals(item)) {
               i++;
            }

            if (i == modeLabels.length) {
               Logger.warning("Could not find mode for label " + item);
            }
            return i;
         }
      }
   }

   /**
    * Sends the profile data to the service.
    */
   private class SaveAction extends AbstractAction {
      private SaveAction() {
         super(Strings.getLocalized("general.save"), null);
      }

      /**
       * Does nothing until a profile list has arrived. Any exception while building or sending is
       * logged and shown as the settings error dialog, and navigation stays unlocked.
       */
      public void actionPerformed(ActionEvent arg0) {
         if (list != null) {
            try {
               // The current user's profile must exist in items; otherwise reading its mode throws
               // and the save stops in the catch block.
               CategoryFilter profile = items.get(AdminUtil.getCurrentUser());
               Preferences prefs = Preferences.userRoot().node("com/ralmelix/livemark");
               prefs.putInt("current", profile.filterMode);
               // Serialized before the provider-mode work, so the main save message carries items
               // as they were at this point.
               byte[] data = ObjectWriter.toBytes(items);
               if (providerModeEnabled) {
                  // Here we compare the structure of the profile list at the start to at the end of the process
                  TreeMap<String, CategoryFilter> tempProfiles = new TreeMap<String, CategoryFilter>(items);
                  TreeMap<String, CategoryFilter> currentProfiles = new TreeMap<String, CategoryFilter>(originalProfiles);
                  
                  // When the comparison reports no difference, the changed and unchanged lists are
                  // not rebuilt and only the main save message is sent.
                  if (!hasSameProfiles(tempProfiles, currentProfiles)) {
                     final Set<String> profileNames = tempProfiles.keySet();
                     changedProfileNames = new ArrayList<String>();
                     unchangedProfiles = new ArrayList<String>();
                     
                     for (String profileName : profileNames) {
                        final CategoryFilter tempProfile = tempProfiles.get(profileName);
                        final CategoryFilter currentProfile = currentProfiles.get(profileName);
                        
                        // A name absent from the baseline counts as changed, so newly created
                        // profiles are always sent.
                        if (currentProfile == null || !isSameProfile(tempProfile, currentProfile))
                           changedProfileNames.add(profileName);
                        else
                           unchangedProfiles.add(profileName);
                     }
                     
                     int nbProfiles = changedProfileNames.size();
                     // Order matters: both build methods read the name lists filled just above.
                     if(nbProfiles > 0){
                        byte[] blacklist = buildBlacklistData();
                        byte[] profiles = buildProfileData();
                        // A null list, as returned when the only mode-5 profiles are unchanged,
                        // skips the list message but not the schedule message.
                        if (blacklist != null) {
                           AdminMessage2 subMessage = new AdminMessage2(20, 1, 5, blacklist);
                           sendMessage(subMessage, new NgListFeature()); 
                        }
                        AdminMessage2 setTimeMessage = new AdminMessage2(24, 2, 5, profiles);
                        sendMessage(setTimeMessage, new TimeFeaturePanel());
                     }
                  }
               }
               
               // Always sent, in provider mode or not; its reply with return code 1 re-enables
               // saving and unlocks navigation.
               AdminMessage2 setMessage = new AdminMessage2(21, 1, 0, data);
               sendMessage(setMessage, NGProfileFeature.this);
                 
               getWindow().lockNavigation();
            } catch (Exception e) {
               Logger.logException(e);
               MessageDialog.showError(Strings.getLocalized("general.error.settings.title"),
                                       Strings.getLocalized("general.error.settings.description"),
                                       Strings.getLocalized("general.ok"), getPanel());
            }
         }
      }
   }

   /**
    * This model stores profile names in a combobox.
    */
   public class ProfileNamesModel extends DefaultComboBoxModel {
      /**
       * Runs when the feature is built, before any profile list has arrived; refreshNames does
       * nothing while list is null.
       */
      public ProfileNamesModel() {
         refreshNames();
      }

      /**
       * Reloads profile names and update the combobox.
       */
      public void refreshNames() {
         // A null list keeps the old names instead of clearing them.
         if (list != null) {
            removeAllElements();
            for (CategoryFilter profile : getList()) {
               addElement(profile.getName());
            }
            // Notifies listeners over the whole range; with no names the range is 0 to -1.
            fireContentsChanged(this, 0, getSize() - 1);
         }
      }
   }
}
