package as.you.wish.notification;

import as.you.wish.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * An object that broadcasts notifications.
 *
 * A broadcaster (notifier) is an object that sends a Notification object to all
 * observers (listeners). The Notification object contains requisite information about the
 * event that generated the notice.
 *
 * An object has to register on a notification center in order to receive any
 * notification from that center.
 */
public class NotificationCenter
{
    /**
     * Created lazily by getInstance; the constructor is public, so separately constructed centers
     * can also exist, each with its own table.
     */
    private static volatile NotificationCenter instance;

    /**
     * Maps a notification name to its registrations. Lookups and removals drop a name once its
     * list becomes empty.
     */
    private Map<String, List<Registration>> observers;

    /**
     * Returns the shared notification center object for the running process
     * @return  the shared notification center object for the running process
     */
    public static NotificationCenter getInstance()
    {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null)
            synchronized(NotificationCenter.class)
            {
                if (instance == null)
                    instance = new NotificationCenter();
            }

        return instance;
    }

    /**
     * A listener has to implement this interface in order to receive notifications.
     */
    public interface Listener
    {
        void onNotification(int priority, final Notification notification);
    }

    /**
     * One listener/target pair under one name. The listener is held weakly, so registering does
     * not keep it alive. Cleared references are pruned whenever a list is walked.
     */
    private class Registration
    {
        public int priority;
        public Object target;
        public WeakReference<Listener> listenerRef;
    }

    /**
     * When true, every pruned registration is reported on standard error.
     */
    public boolean debugEnabled;

    public NotificationCenter()
    {
        observers = new HashMap<String, List<Registration>>();
    }

    /**
     * Only reports the removal; the caller has already taken the entry out of its list.
     */
    private void removeStaleRegistration(String name, Registration registration)
    {
        if (debugEnabled)
            System.err.println("Notification Center Warning: Remove weak reference: {\n" + name + " (" + registration.priority + "), " + registration.target + "\n}");
    }

    /**
     * Targets are compared by identity, so a null target only matches a registration made with a
     * null target. Stale entries are pruned only up to the first match, because the walk stops
     * there.
     */
    private Registration findRegistration(Listener listener, String name, Object target)
    {
        Registration foundRegistration = null;

        List<Registration> registrations = observers.get(name);
        if (null != registrations)
        {

            // Walking backwards means removing index i does not shift the entries still to be
            // visited.
            for (int i = registrations.size(); i-- > 0;)
            {
                Registration registration = registrations.get(i);
                if (registration.listenerRef.get() == null)
                {
                    registrations.remove(i);
                    removeStaleRegistration(name, registration);
                    continue;
                }

                if (registration.listenerRef.get() == listener &&
                        registration.target == target)
                {
                    foundRegistration = registration;
                    break;
                }
            }

            // if the size of the List is 0, than the NotificationCenter has no registrations
            // for this name space, so we safely can remove that name
            if (0 == registrations.size())
                observers.remove(name);
        }

        return foundRegistration;
    }

    /**
     * Adds an entry to the notification center’s dispatch table with a priority, a notification name,
     * and optionally an object.
     *
     * If the listener is already registered for the same notification name and object,
     * only its priority and listener reference are updated.
     *
     * The priority is handed to the listener with every notification it receives.
     *
     * @param listener  The object added to the dispatch table. This value must not be null.
     * @param priority  the value passed to the listener on notification
     * @param name  The name of the notification for which to register the observer; that is, only
     *              notifications with this name are delivered to the listener.
     * @param target  The object whose notifications the observer wants to receive. If null, the
     *                observer receives the notifications of any object.
     */
    public void addObserver(Listener listener, int priority, String name, Object target)
    {
        Registration registration = findRegistration(listener, name, target);
        if (null != registration)
        {
            registration.priority = priority;
            // Only the priority and the reference change; the target stays as registered.
            registration.listenerRef = new WeakReference<Listener>(listener);
        }
        else
        {
            // Fetched again because findRegistration may have removed this name's list when it
            // pruned it to empty.
            List<Registration> registrations = observers.get(name);
            if (registrations == null)
            {
                registrations = new ArrayList<Registration>();
                observers.put(name, registrations);
            }

            registration = new Registration();
            registration.priority = priority;
            registration.target = target;
            registration.listenerRef = new WeakReference<Listener>(listener);

            // New registrations go to the end, and postNotification walks from the end, so the
            // most recently added listener is notified first.
            registrations.add(registration);
        }
    }

    /**
     * Posts a given notification in the current thread to the listeners registered for its name.
     *
     * @param notification The notification to post.
     */
    public void postNotification(final Notification notification)
    {
        List<Registration> registrations = observers.get(notification.getName());

        if (registrations != null)
        {
            // used copy list for safe remove
            List<Registration> copy = (List<Registration>) ((ArrayList<Registration>) registrations).clone();

            // The loop walks a snapshot, so listeners may add or remove observers during dispatch
            // without disturbing it. A registration removed by an earlier callback in this pass is
            // still notified.
            for (int i = copy.size(); i-- > 0; )
            {
                Registration registration = copy.get(i);
                if (null == registration.listenerRef.get())
                {
                    // Stale entries are removed from the live list, not from the snapshot.
                    // Registration does not override equals, so this removes by identity.
                    registrations.remove(registration);
                    removeStaleRegistration(notification.getName(), registration);
                    continue;
                }

                // only notify if there is no object (Wildcard) or object and notification matches
                if (null == registration.target || (notification.getObject() == registration.target))
                {
                    // The local keeps the listener strongly reachable for the duration of the
                    // call.
                    Listener listener = registration.listenerRef.get();
                    try
                    {
                        // An Exception from one listener is logged and does not stop delivery to
                        // the rest. Errors still propagate.
                        listener.onNotification(registration.priority, notification);
                    }
                    catch (Exception e)
                    {
                        Logger.logExceptionWithMessage(e, "Error while handling notification");
                    }
                }
            }
        }
    }

    /**
     * Creates a notification using the given parameters and posts it.
     *
     * Any object could use this method to send a notification object to the receiver.
     *
     * If you want to specify any more elements (like a user info dictionary to the notification),
     * please use {@link #postNotification(Notification notification)}.
     *
     * @param name the name of the notification
     * @param object the object of the notification
     */
    public void postNotification(String name, Object object)
    {
        Notification notification = new Notification(name, object);
        postNotification(notification);
    }

    /**
     * Creates a notification using the given parameters and posts it.
     *
     * Any object could use this method to send a notification object to the receiver.
     *
     * @param name the name of the notification
     * @param object the object of the notification
     * @param userInfo a notification dictionary holding information about the change
     */
    public void postNotification(String name, Object object, Map<?, ?> userInfo)
    {
        Notification notification = new Notification(name, object, userInfo);
        postNotification(notification);
    }

    /**
     * Removes every matching registration in the list. A null object matches any target.
     */
    private void removeFromList(String name, List<Registration> registrations, Listener listener, Object object)
    {
        for (int i = registrations.size(); i-- > 0; )
        {
            Registration registration = registrations.get(i);
            if (registration.listenerRef.get() == null)
            {
                registrations.remove(i);
                removeStaleRegistration(name, registration);
                continue;
            }

            if (registration.listenerRef.get() == listener && (object == null || registration.target == object))
            {
                registrations.remove(i);
            }
        }
    }

    /**
     * Empty names are dropped through the entry-set iterator, so the map can shrink while it is
     * being iterated.
     */
    private void removeObserverFromAll(Listener listener, Object object)
    {
        Set<Entry<String, List<Registration>>> entries = observers.entrySet();

        for (Iterator<Entry<String, List<Registration>>> iterator = entries.iterator();
            iterator.hasNext(); )
        {
            Entry<String, List<Registration>> entry = iterator.next();

            removeFromList(entry.getKey(), entry.getValue(), listener, object);

            if (entry.getValue().size() == 0)
                iterator.remove();
        }
    }

    /**
     * Removes the entry for listener from the notification center’s dispatch table for all
     * notification objects.
     *
     * Objects should remove themself from the NotificationCenter before they will be released.
     *
     * @param listener The object to be removed from the dispatch table. This value must not be null.
     */
    public void removeObserver(Listener listener)
    {
        // A null object acts as a wildcard, so every registration of the listener is removed.
        removeObserverFromAll(listener, null);
    }

    /**
     * Removes matching entries from the notification center’s dispatch table.
     *
     * Passing null for object or name specifies a wildcard for that argument,
     * but listener must not be null.
     *
     * @param listener The object to remove from the dispatch table. This value must not be null.
     * @param name The name of the notification for which to unregister the observer. If you
     *             pass null, the observer is removed under every notification name.
     * @param objectToRemove The object whose notifications the observer no longer wants to receive.
     *                       This parameter is allowed to be null.
     */
    public void removeObserver(Listener listener, String name, Object objectToRemove)
    {
        if (null == name)
        {
            removeObserverFromAll(listener, objectToRemove);
        }
        else
        {
            List<Registration> registrations = observers.get(name);

            if (null != registrations)
            {
                removeFromList(name, registrations, listener, objectToRemove);

                if (registrations.isEmpty())
                    observers.remove(name);
            }
        }
    }
}
