package as.you.wish.notification;

import java.util.Map;

/**
 * Fields are set only in the constructor. userInfo may be null. NotificationCenter matches the
 * object by identity, not by equals.
 */
public class Notification
{
    private String name;
    private Object object;
	private Map<?, ?> userInfo;
	
	public Notification(String name, Object object)
	{
        this(name, object, null);
	}
	
	public Notification(String name, Object object, Map<?, ?> userInfo)
	{
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}
	
	@Override
	public String toString()
	{
		return "Notification {" + name + ", " + object + "}";
	}

	/**
	 * A notification name that identifies the notification. 
	 * @return the notification name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The object associated with the notification.
	 * @return the notification object
	 */
	public Object getObject()
	{
		return object;
	}
	
	/**
	 * Optional information about the notification. May be null.
	 * @return the user info dictionary or null
	 */
	public Map<?, ?> getUserInfo()
	{
		return userInfo;
	}
}
