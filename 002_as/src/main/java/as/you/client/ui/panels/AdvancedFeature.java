/*
 * Builds an admin settings page with four groups (admin password, admin question with answer,
 * update method and a proxy on/off switch) and exchanges AdminMessage2 requests with a service
 * whose replies arrive in onResponse or, on failure, in onEventResponse. Most outgoing requests
 * pass through sendMessageWithPayload, which locks window navigation first, and reply handling
 * unlocks it again. The proxy status and update method live in the outer object and are published
 * through a PropertyChangeSupport that the inner panel listens to, so the radio buttons follow
 * each stored change. Until start's queries are answered, proxyStatus and updateMethod stay null.
 */
package as.you.client.ui.panels;

import as.you.b.b.Feature;
import as.you.b.c.e.PasswordChecker;
import as.you.like.AdminUtil;
import as.you.wish.localization.Strings;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.b.Icons;
import as.you.wish.b.LayoutUtils;
import as.you.wish.b.MessageDialog;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.util.Logger;
import as.you.wish.util.Environment;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

/**
 * AdvancedFeature
 * 
 * Settings for the admin password, the admin question, the update method and the proxy status.
 */

public class AdvancedFeature extends Feature implements TransactionChannel.ResponseHandler, NotificationCenter.Listener {

    /**
     * Property name fired by setProxyStatus and matched in updateFromEvent; both sides must use
     * this constant.
     */
    private static final String
    
        PROXY_STATUS_PROPERTY = "proxyStatus";

    /**
     * The source is the outer feature, and AdvancedPanel.propertyChange checks for exactly that
     * source. PropertyChangeSupport fires nothing when old and new values are equal and non-null,
     * so storing the same value twice updates no buttons.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private static final String UPDATE_METHOD_PROPERTY = "updateMethod";
    
    /**
     * Built during field initialisation, and its constructor registers with changeSupport, so
     * changeSupport must stay declared above this field or the registration would hit null.
     */
    private AdvancedPanel panel = new AdvancedPanel(); 
    /**
     * Null until the first reply or notification arrives; true means on. Code that unboxes it must
     * run after that point.
     */
    private Boolean proxyStatus;
    /**
     * Holds the last reported method: 0 selects Disabled, 1 selects Enabled and any other value
     * selects the default button.
     */
    private Integer updateMethod;
    /**
     * Set as action commands on the proxy buttons, though proxyToggleAction tells the buttons
     * apart by event source rather than by command.
     */
    private static final String SET_PROXY_STATUS_COMMAND= "setproxyStatus";
    private static final String UNSET_PROXY_STATUS_COMMAND= "unsetproxyStatus";
 
	private static final String SET_UPDATE_METHOD_COMMAND = "setupdateMethod";
	private static final String UNSET_UPDATE_METHOD_COMMAND = "unsetupdateMethod";

    @Override
    public String getDescription() {
        return Strings.getLocalized("NGAdvancedFeature.description");
    }

    @Override
    public JComponent createPanel() {
        // Returns the one panel built with this object, so repeated calls share a single component
        // and its state.
        return panel;
    }

    @Override
    public Icon getIcon() {
        return Icons.getIcon("advanced");
    }

    @Override
    public String getTitle() {
        return Strings.getLocalized("NGAdvancedFeature.title");
    }


    @Override
    public void start() {
        super.start();

        // Selector 0 registered here is the nid that onNotification's case 0 handles; the
        // notification's "status" entry then feeds setProxyStatus.
        getPreferences().addObserver(this, 0, "CPXoolooProxyStatusDidChange", null);
        
        // These two queries go through sendMessage directly and do not show the waiting indicator,
        // unlike sendMessageWithPayload. The response handlers still call unlockNavigation.
        sendMessage(new AdminMessage2(22,
        		2, 0, null), this);
        
      
        // Type 23 subtype 3 asks for the update method; in onResponse, type 23 return codes 3 and
        // 4 pass the argument to setUpdateMethod, while type 22 return code 2 reads an argument of
        // 1 as proxy on.
        sendMessage(new AdminMessage2(23,
        		3, 0, null), this);
        
  
    }
    
    /**
     * Sends type 22 with subtype 1 to turn the proxy on or 0 to turn it off, and only when the
     * request differs from the stored status. The stored value is not changed here; it changes
     * when the reply reaches onResponse. proxyStatus must be non-null because it is unboxed.
     */
    private void toggleProxyStatus (boolean checked){
    	
        if(proxyStatus.booleanValue() != checked)
        {
        	if (checked)
        	sendCommand(22, 1);
        	else  sendCommand(22,  0);
    	}
    }


    /**
     * Fires before storing so listeners receive the previous value as the old value; for example,
     * going from 1 to 1 fires nothing and the buttons stay as they are.
     */
    private void setUpdateMethod(Integer method) {
    	
    	 this.changeSupport.firePropertyChange(UPDATE_METHOD_PROPERTY, this.updateMethod,
                 method);
    	this.updateMethod = method;
    }
    
    
    @Override
  public void onNotification(int nid, Notification notification)
    {
        // Only nid 0 is handled. A missing userInfo map or a missing "status" entry leaves the
        // status unchanged, and a non-Boolean entry fails the cast.
        switch(nid)
        {
            case 0:
                Map<?, ?> info = notification.getUserInfo(); 
                if(info != null) {
                    Boolean status = (Boolean)info.get("status");
                    if(status != null)
                        setProxyStatus(status);
                }
            break;
            default:
                Logger.warning("Unsupported notification selector=" + nid);
        }
    }

    @Override
    public void onEventResponse(TransactionChannel channel, final int type, int code, final ErrorInfo errorInfo)
    {
        // The handling is moved onto the Swing event thread because it unlocks navigation and
        // opens dialogs; type and errorInfo are final so the anonymous Runnable can read them.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run()
            {
                // Unlocking comes before the dialog so a failed request does not leave navigation
                // locked behind the error message.
                getWindow().unlockNavigation();
                switch(type)
                {
                    case 23:
                        MessageDialog.showError(Strings.getLocalized("NGAdvancedFeature.0"), Strings.getLocalized("NGAdvancedFeature.1"),
                                Strings.getLocalized("general.ok"), getPanel());
                    break;
                    default:
                        // Types other than 23 show the message text carried in errorInfo and log
                        // the type.
                        MessageDialog.showError("Unexpected error", errorInfo.message, Strings.getLocalized("general.ok"), getPanel());
                        Logger.warning("Unsupported error type=" + type);
                    break;
                
                }
                
            
            }

            
        });
    }

    @Override
    public void onResponse(TransactionChannel channel, AdminMessage message)
    {
        // The argument is read once and means different things per branch: the proxy state for
        // type 22, a conflict count or method for type 23.
        int status = message.getArgument();
        switch(message.getType())
        {
            case 22:
                switch(message.getReturnCode())
                {
                    // Return code 0 ends with the status stored as off. When the argument is 0,
                    // the field is first inverted directly without an event and a message is
                    // shown, so the event that follows reports the inverted value as its old
                    // value; for example, stored true becomes false, then setProxyStatus(false)
                    // compares false with false and fires nothing.
                    case 0:
                        Logger.info("Received proxy set acknowledgement=" + status);
                        if(status == 0)
                        {
                            proxyStatus = Boolean.valueOf(!proxyStatus.booleanValue());
                            MessageDialog.showError("", Strings.getLocalized("NGAdvancedFeature.41"), Strings.getLocalized("general.ok"), getPanel());
                        }
                        setProxyStatus(Boolean.valueOf(false));
                    break;
                    // Same handling as code 0 when the argument is 0, but the final state is taken
                    // from the argument: 1 gives on and anything else gives off.
                    case 1:
                        Logger.info("Received proxy set acknowledgement=" + status);
                        if(status == 0)
                        {
                            proxyStatus = Boolean.valueOf(!proxyStatus.booleanValue());
                            MessageDialog.showError("", Strings.getLocalized("NGAdvancedFeature.41"), Strings.getLocalized("general.ok"), getPanel());
                        }
                        setProxyStatus(Boolean.valueOf(status == 1));
                    break;
                    // Sets the status from the argument without dialogs, so 1 means on and 0 or
                    // any other value means off.
                    case 2:
                        setProxyStatus(Boolean.valueOf(status == 1));
                        break;
                        
                    default:
                        Logger.warning("Unsupported subtype for " + message);
                    
                }
                // Runs after every return code of type 22, including unrecognised ones.
                getWindow().unlockNavigation();
            break;
            
            case 23:
                switch(message.getReturnCode())
                {
                	case 2:{
                		
                		// confirmChange may lock navigation again and send a follow-up request;
                		// the unlock after this switch still runs once it returns.
                		panel.confirmChange(status);
                		break;
                	 }
                    
         
                    
                    // Codes 3 and 4 share handling: the argument becomes the stored method and the
                    // buttons follow through the property event.
                    case 3:
                    case 4:
                        setUpdateMethod(status);
                        break;
                            
                    default:
                        Logger.warning("Unsupported subtype for " + message);
                    
                }
                getWindow().unlockNavigation();
            break;
            
            // Type 29 answers the password save (subtype 1) and question save (subtype 2); code 1
            // shows the password error and code 2 the question error. Navigation is unlocked only
            // in those two cases, while other codes are just logged.
            case 29:
                switch(message.getReturnCode())
                {
                    case 1:
                        panel.showAdminPasswordError();
                        getWindow().unlockNavigation();
                        break;
                    case 2:
                        panel.showAdminQuestionError();
                        getWindow().unlockNavigation();
                        break;
                    default:
                     Logger.warning("Unsupported subtype for " + message);
                }
                    
               
                AdminUtil.isSandboxed();
                break;
            default:
                Logger.warning("Unsupported type for " + message);
            
        }
    }

  

    /**
     * Serialises the password with ObjectWriter and sends it as type 29 subtype 1. If
     * serialisation throws, the error is logged and nothing is sent; because the lock happens
     * inside sendMessageWithPayload, navigation is not locked in that case.
     */
    protected void sendAdminPassword(String password) {
      
        try
        {
            byte payload[] = ObjectWriter.toBytes(password);
            sendMessageWithPayload(29,
                             1, 0, payload);
        }
        catch(IOException e)
        {
            Logger.logExceptionWithMessage(e, "Could not send admin password message to the service");
        }
    }

    /**
     * Joins question and answer with one newline into a single payload, for example "Pet name?"
     * and "rex" become "Pet name?\nrex", sent as type 29 subtype 2.
     */
    protected void sendAdminQuestion(String question, String answer) {
       
        try
        {
            byte payload[] = ObjectWriter.toBytes((question + '\n') + answer);
             sendMessageWithPayload(29,
                               2, 0, payload);
        }
        catch(IOException e)
        {
            Logger.logExceptionWithMessage(e, "Could not send admin question message to the service");
        }
    }

    /**
     * Sends the given type and subtype with argument 0 and no payload, locking navigation through
     * sendMessageWithPayload.
     */
    protected void sendCommand(int type, int subtype) {
        
        

        sendMessage(type, subtype, 0);
    }

    /**
     * This int overload differs from the inherited sendMessage(message, handler) that start calls
     * directly; only this path locks navigation.
     */
    private void sendMessage(int type, int subtype, int arg) {
        
        sendMessageWithPayload(type, subtype, arg, null);
    }

    private void sendMessageWithPayload(int type, int subtype, int arg, byte payload[])
    {
        // The lock is taken before the request leaves, so the reply that unlocks it cannot come
        // before the lock.
        getWindow().lockNavigation();
        sendMessage(new AdminMessage2(type, subtype, arg, payload), this);
    }

    /**
     * Inner, non-static panel: it reads the outer proxyStatus, calls the outer getWindow and send
     * methods, and listens to the outer changeSupport.
     */
    public class AdvancedPanel extends JPanel implements PropertyChangeListener  {

        private JRadioButton proxyOnButton = new JRadioButton(Strings
            .getLocalized("NGAdvancedFeature.31"));
        private JRadioButton proxyOffButton = new JRadioButton(Strings
            .getLocalized("NGAdvancedFeature.32"));
        /**
         * Bound to the Save button in the password group; on success sendAdminPassword locks
         * navigation and the type 29 reply reports any error.
         */
        private Action savePasswordAction = new AbstractAction(Strings.getLocalized("general.save"))
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The checks run in this order and the first failure stops the save: fields
                // differ, fewer than 4 characters, then a PasswordChecker match, which is skipped
                // when debug mode is on. For example, "abc" is rejected for length even when
                // both fields match.
                String password = passwordField.getText();
                if(!password.equals(confirmPasswordField.getText()))
                {
                    String message = Strings.getLocalized("NGAdvancedFeature.7");
                    Logger.warning(message);
                    MessageDialog.showError(Strings.getLocalized("NGAdvancedFeature.6"),
                                            message, Strings.getLocalized("general.ok"), getPanel());
                } else
                if(password.length() < 4)
                {
                    String message = Strings.getLocalized("NGAdvancedFeature.8");
                    Logger.warning(message);
                    MessageDialog.showError(Strings.getLocalized("NGAdvancedFeature.6"),
                                            message, Strings.getLocalized("general.ok"),  getPanel());
                } else
                if(PasswordChecker.matchesPassword(password) && !Environment.isDebugEnabled())
                {
                    String message = Strings.getLocalized("NGAdvancedFeature.9");
                    Logger.warning(message);
                    MessageDialog.showInfo(Strings
                        .getLocalized("NGAdvancedFeature.6"), message, Strings.getLocalized("general.ok"), getPanel());
                } else
                {
                    sendAdminPassword(password);
                }
            }

            
        };
        /**
         * The question needs at least 10 characters and the answer at least 4, checked in that
         * order; for example, "Pet name?" has 9 characters and is rejected before the answer is
         * looked at.
         */
        private Action saveQuestionAction = new AbstractAction(Strings.getLocalized("general.save"))
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                String question = questionField.getText();
                String answer = answerField.getText();
                if(question.length() < 10)
                {
                    MessageDialog.showError(Strings
                        .getLocalized("NGAdvancedFeature.14"), 
                        Strings.getLocalized("NGAdvancedFeature.15"), Strings.getLocalized("general.ok"), getPanel());
                } else
                if(answer.length() < 4)
                {
                    MessageDialog.showError(Strings
                        .getLocalized("NGAdvancedFeature.16"), 
                        Strings.getLocalized("NGAdvancedFeature.17"), Strings.getLocalized("general.ok"), getPanel());
                } else
                {
                    sendAdminQuestion(question, answer);
                }
            }

            
        };
   
        /**
         * Assigned in the constructor; the password, confirmation and answer fields are
         * JPasswordField instances held as JTextField.
         */
        private JTextField passwordField;
        private JTextField confirmPasswordField;
        private JTextField questionField;
        private JTextField answerField;
        /**
         * These three buttons share one ButtonGroup, and their selection is driven by
         * updateFromEvent from values 0, 1 and anything else.
         */
        private final JRadioButton defaultUpdateButton = new JRadioButton(
                Strings.getLocalized("NGAdvancedFeature.20"));

            private final JRadioButton enabledUpdateButton = new JRadioButton(
                Strings.getLocalized("NGAdvancedFeature.21"));

            private final JRadioButton disabledUpdateButton = new JRadioButton(
                Strings.getLocalized("NGAdvancedFeature.22"));

        /**
         * Sends type 23 subtype 2 with navigation locked; the type 23 return code 2 branch passes
         * the reply's argument to confirmChange.
         */
        Action resetAction = new AbstractAction(Strings.getLocalized("NGAdvancedFeature.23"))
        {

            public void actionPerformed(ActionEvent e)
            {
                getWindow().lockNavigation();
                sendMessage(new AdminMessage2(23, 2, 0, null), AdvancedFeature.this);
            }

            
        };
    
        /**
         * Runs resetAction; it is enabled only while the update method is 1 (Enabled).
         */
        private final JButton applyButton = new JButton(resetAction);

        public void propertyChange(PropertyChangeEvent event)
        {
            // Only events from the outer feature are handled, so other sources on the same
            // listener are ignored.
            if(event.getSource() == AdvancedFeature.this)
                updateFromEvent(event);
        }

        /**
         * The first else pairs with the Boolean test and the second with the property-name test.
         * The proxy branch selects On only when the new value is the Boolean.TRUE instance; any
         * other value, including null, selects Off.
         */
        private void updateFromEvent(PropertyChangeEvent event) {
        	
        	 if(event.getPropertyName().equals(PROXY_STATUS_PROPERTY))
             	
             	if(event.getNewValue() == Boolean.TRUE)
                     {
                         proxyOnButton.setSelected(true);
                     } else
                     {
                         proxyOffButton.setSelected(true);
                     }
        	
        
             else
             if(event.getPropertyName().equals(UPDATE_METHOD_PROPERTY))
             	
             	switch(((Integer)event.getNewValue()).intValue())
                 {
                     
                     // Value 0 selects Disabled and disables applyButton, 1 selects Enabled and
                     // enables it, and every other value selects the default button with
                     // applyButton disabled.
                     case 0:
                     {
                         disabledUpdateButton.setSelected(true);
                         applyButton.setEnabled(false);
                         break;
                     }
                     case 1:
                     {
                         enabledUpdateButton.setSelected(true);
                         applyButton.setEnabled(true);
                         break;
                     }
                        
                     default:
                     {
                         defaultUpdateButton.setSelected(true);
                         applyButton.setEnabled(false);
                         break;
                     }
                 }
        }
     

        /**
         * Reads the selection after the click: Enabled sends 1, Disabled sends 0 and the default
         * button sends 2, as type 23 subtype 4. applyButton is enabled immediately for Enabled,
         * before the reply, and the reply then sets it again through setUpdateMethod.
         */
        Action updateMethodAction = new AbstractAction()
            
        {

        
            public void actionPerformed(ActionEvent e)
            {
                int val = 2;
                applyButton.setEnabled(false);
                if(enabledUpdateButton.isSelected())
                {
                    applyButton.setEnabled(true);
                    val = 1;
                } else
                if(disabledUpdateButton.isSelected())
                {
                    val = 0;
                }
                getWindow().lockNavigation();
                sendMessage(new AdminMessage2(23, 4, val, null), AdvancedFeature.this);
            }

            
        };

        /**
         * Stacks the groups vertically by increasing c.gridy: password, question, update method,
         * proxy, then a filler. The listener is registered first so no property event fired later
         * is missed.
         */
        private AdvancedPanel()
        {
        	
        	
            super(new GridBagLayout());
            changeSupport.addPropertyChangeListener(this);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0D;
            c.weighty = 0.0D;
            
   
        
            // Labels sit in column 0 with no extra width, fields in column 1 take all extra width,
            // and the Save button spans both columns in row 2, aligned right.
            JPanel adminPasswordPanel = new JPanel(new GridBagLayout());
            adminPasswordPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getBackground().darker(), 1),
                Strings.getLocalized("NGAdvancedFeature.3")));
            GridBagConstraints c2 = new GridBagConstraints();
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.gridx = 0;
            c2.gridy = 0;
            c2.weightx = 0.0D;
            c2.anchor = GridBagConstraints.WEST;
            c2.insets = new Insets(12, 4, 0, 0);
            adminPasswordPanel.add(new JLabel(
                Strings.getLocalized("NGAdvancedFeature.4"), JLabel.TRAILING), c2);
            c2.gridy++;
            adminPasswordPanel.add(new JLabel(
                Strings.getLocalized("NGAdvancedFeature.5"), JLabel.TRAILING), c2);
            c2.gridx = 1;
            c2.gridy = 0;
            c2.weightx = 1.0D;
            c2.anchor = GridBagConstraints.EAST;
            c2.insets = new Insets(12, 4, 0, 20);
            passwordField = new JPasswordField();
            adminPasswordPanel.add(passwordField, c2);
            c2.gridy++;
            confirmPasswordField = new JPasswordField();
            adminPasswordPanel.add(confirmPasswordField, c2);
            c2.gridx = 0;
            c2.gridy = 2;
            c2.gridwidth = 2;
            c2.fill = GridBagConstraints.NONE;
            c2.anchor = GridBagConstraints.EAST;
            c2.insets = new Insets(8, 0, 8, 8);
            adminPasswordPanel.add(new JButton(savePasswordAction), c2);
            add(adminPasswordPanel, c);
            c.gridy++;
            // Uses the same grid pattern as the password group, with its own constraints object so
            // the earlier settings do not carry over.
            JPanel adminQuestionPanel = new JPanel(new GridBagLayout());
            adminQuestionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getBackground().darker(), 1),
                    Strings.getLocalized("NGAdvancedFeature.11")));
            GridBagConstraints c1 = new GridBagConstraints();
            c1.fill = GridBagConstraints.HORIZONTAL;
            c1.gridx = 0;
            c1.gridy = 0;
            c1.weightx = 0.0D;
            c1.anchor = GridBagConstraints.WEST;
            c1.insets = new Insets(12, 4, 0, 0);
            adminQuestionPanel.add(new JLabel(Strings.getLocalized("NGAdvancedFeature.12"), JLabel.TRAILING), c1);
            c1.gridy++;
            adminQuestionPanel.add(new JLabel(Strings.getLocalized("NGAdvancedFeature.13"), JLabel.TRAILING), c1);
            c1.gridx = 1;
            c1.gridy = 0;
            c1.weightx = 1.0D;
            c1.anchor = GridBagConstraints.EAST;
            c1.insets = new Insets(12, 4, 0, 20);
            questionField = new JTextField();
            // Prefilled with the application name, so leaving it unchanged passes the length check
            // only if that name has at least 10 characters.
            questionField.setText(AdminUtil.getAppName());
            adminQuestionPanel.add(questionField, c1);
            c1.gridy++;
            answerField = new JPasswordField();
            adminQuestionPanel.add(answerField, c1);
            c1.gridx = 0;
            c1.gridy = 2;
            c1.gridwidth = 2;
            c1.fill = GridBagConstraints.NONE;
            c1.anchor = GridBagConstraints.EAST;
            c1.insets = new Insets(8, 0, 8, 8);
            adminQuestionPanel.add(new JButton(saveQuestionAction), c1);
            add(adminQuestionPanel, c);
            c.gridy++;

            // update method
            JPanel panel = new JPanel();
            // Within this constructor the local panel shadows the outer field of the same name.
            ButtonGroup group = new ButtonGroup();
            group.add(disabledUpdateButton);
            group.add(enabledUpdateButton);
            group.add(defaultUpdateButton);
            panel.add(defaultUpdateButton);
            panel.add(disabledUpdateButton);
            panel.add(enabledUpdateButton);
            // All three buttons share one action, so any click, including on the button already
            // selected, sends a request.
            enabledUpdateButton.addActionListener(updateMethodAction);
             defaultUpdateButton.addActionListener(updateMethodAction);
            disabledUpdateButton.addActionListener(updateMethodAction);

            panel.add(applyButton);
            panel.setBorder(BorderFactory
                .createTitledBorder(Strings.getLocalized("NGAdvancedFeature.30")));
            add(panel, c);
          
            c.gridy++;
            
            JPanel proxyPanel = new JPanel();
            ButtonGroup group1 = new ButtonGroup();
            // proxyToggleAction is declared further down, but instance field initialisers run
            // before this constructor body, so it is already set here.
            proxyOnButton.addActionListener(proxyToggleAction);
            proxyOnButton.setActionCommand(SET_PROXY_STATUS_COMMAND);
            group1.add(proxyOnButton);
            proxyOffButton.addActionListener(proxyToggleAction);
            proxyOffButton.setActionCommand(UNSET_PROXY_STATUS_COMMAND);
            group1.add(proxyOffButton);
            proxyPanel.setLayout(new SpringLayout());
            proxyPanel.add(proxyOnButton);
            proxyPanel.add(proxyOffButton);
            // Arranges the two proxy buttons in two rows of one column.
            LayoutUtils.makeCompactGrid(proxyPanel, 2, 1, 0, 0, 0, 4);
            proxyPanel.setBorder(BorderFactory.createTitledBorder(Strings
                .getLocalized("NGAdvancedFeature.40")));
            add(proxyPanel, c);
            c.gridy++;
      
            // The last row takes all spare vertical space, which keeps the groups above it at the
            // top.
            c.weighty = 1.0D;
            c.fill = GridBagConstraints.BOTH;
            add(new JPanel(), c);
            
            
        }//end of constructor
        
        /**
         * The ButtonGroup has already moved the selection when this runs. After the browser
         * warning loop, turning on is requested at once, while turning off needs a second
         * confirmation; any cancel puts the selection back to match the stored status.
         */
        private Action proxyToggleAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
            			
            	Object source = e.getSource();
                // Clicking the button that already matches the current state sends nothing.
                // Nothing is sent either while proxyStatus is still unknown.
                if(proxyStatus == null)
                    return;
                if(source == proxyOnButton && proxyStatus.booleanValue() || 
                   source == proxyOffButton && !proxyStatus.booleanValue())
                    return;
                // In a for loop the body runs before the update expression, so stateText and
                // warningText are assigned before the dialog uses them. With no browser running
                // the loop is skipped and ok stays true; with one running, Continue checks again
                // and Cancel ends the loop with ok false.
                boolean ok = true;
                String stateText;
                String warningText;
                // warn again as long as a browser is running, until the user cancels
                for(; AdminUtil.isBrowserRunning() && ok; ok = MessageDialog.confirmWithLabels(warningText + stateText + Strings.getLocalized("NGAdvancedFeature.36"), 
                     Strings.getLocalized("NGAdvancedFeature.37"), Strings.getLocalized("general.continue"), Strings.getLocalized("general.cancel"), getPanel()))
                {
                    // The text describes the current stored state, not the one being selected.
                    stateText = proxyStatus.booleanValue() ? Strings.getLocalized("NGAdvancedFeature.34")
                            : Strings.getLocalized("NGAdvancedFeature.35");
                    warningText = Strings.getLocalized("NGAdvancedFeature.33");
                    // Adds a trailing space so the warning and state text do not run together when
                    // concatenated.
                    if(!warningText.endsWith(" "))
                        warningText = warningText + " ";
                }

                if(ok)
                    if(!proxyStatus.booleanValue())
                    {
                        toggleProxyStatus(true);
                    } else
                    {
                        ok = MessageDialog.confirmWithLabels(Strings
                            .getLocalized("NGAdvancedFeature.38"), Strings
                            .getLocalized("NGAdvancedFeature.39"), Strings
                            .getLocalized("general.continue"), Strings
                            .getLocalized("general.cancel"), getPanel());
                        // Cancelling the turn-off confirmation reselects the button for the stored
                        // state, here On.
                        if(!ok)
                        {
                            if(proxyStatus.booleanValue())
                                proxyOnButton.setSelected(true);
                            else
                                proxyOffButton.setSelected(true);
                        } else
                        {
                            toggleProxyStatus(false);
                        }
                    }
                else
                if(proxyStatus.booleanValue())
                    proxyOnButton.setSelected(true);
                else
                    proxyOffButton.setSelected(true);
            }

       
        };

        /**
         * A count above zero asks for confirmation, using the singular text for exactly 1 and the
         * plural for others (2 uses the plural). Continue locks navigation and sends type 23
         * subtype 1; Cancel unlocks. A count of zero or below unlocks and shows an information
         * message.
         */
        public void confirmChange(int conflicts) {
				
            if(conflicts > 0)
            {
                boolean ok = MessageDialog.confirmWithLabels(Strings
                    .getLocalized("NGAdvancedFeature.24"), 
                    Strings.getLocalized("NGAdvancedFeature.25") + (conflicts != 1 ? Strings
                    .getLocalized("NGAdvancedFeature.27") : Strings
                    .getLocalized("NGAdvancedFeature.26")) + Strings
                    .getLocalized("NGAdvancedFeature.28"), Strings
                    .getLocalized("general.continue"), Strings
                    .getLocalized("general.cancel"), getPanel());
                if(ok)
                {
                    getWindow().lockNavigation();
                    sendMessage(new AdminMessage(23, 1, 0, null), AdvancedFeature.this);
                } else
                {
                    getWindow().unlockNavigation();
                }
            } else
            {
                getWindow().unlockNavigation();
                MessageDialog.showInfo(Strings.getLocalized("NGAdvancedFeature.0"),
                    Strings.getLocalized("NGAdvancedFeature.29"), Strings.getLocalized("general.ok"), getPanel());
            }
        }

        /**
         * Shows the password error through showInfoAsync and logs the message at debug level.
         */
        private void showAdminPasswordError()
        {
            String message = Strings.getLocalized("NGAdvancedFeature.10");
            Logger.debug(message);
            MessageDialog.showInfoAsync(Strings
                .getLocalized("NGAdvancedFeature.6"), message, Strings.getLocalized("general.ok"), getPanel());
        }

        /**
         * Same pattern as the password error, with the question texts and no logging.
         */
        private void showAdminQuestionError()
        {
            String message = Strings.getLocalized("NGAdvancedFeature.19");
            MessageDialog.showInfoAsync(Strings
                .getLocalized("NGAdvancedFeature.18"), message, Strings.getLocalized("general.ok"), getPanel());
        }

    }

    /**
     * Fires before storing so the event carries the previous value; storing the same non-null
     * value again fires no event.
     */
    private void setProxyStatus(Boolean state) {
        
        changeSupport.firePropertyChange(PROXY_STATUS_PROPERTY, this.proxyStatus, state);
        this.proxyStatus = state;
        
    }
    
    
}
