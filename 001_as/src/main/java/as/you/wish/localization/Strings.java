package as.you.wish.localization;

import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

/**
 * A Strings object loads a resource bundle of a given "name" for the users locale.
 * 
 * On Windows the locale is taken from the stored language preference
 * (1033 selects English, anything else French).
 * 
 * In case a key can not be found in that bundle, a warning is logged and the key itself is returned.
 */
public class Strings
{
	private ResourceBundle bundle;
	
	/**
	 * Set only by load. getLocalized reads it without a null check, so load must run first.
	 */
	private static Strings instance;
    
	private Strings(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}
	
	/**
	 * Creates the shared Strings object on first use and returns it.
	 * 
	 * @param baseName {@code baseName} of this ResourceBundle
	 */
	public static Strings load(String baseName)
	{
		// Only the first call's baseName is used; later calls return the same instance whatever
		// name they pass.
		if (instance == null)
		{
			Locale locale = Locale.getDefault();
			
			if (NativeLoader.getOSType() == NativeLoader.OSType.Win32)
			{
				Preferences preferences = Environment.getPreferences().node("com/ralmelix/livemark");
				
				// With no stored value the default "1036" applies. It is not "1033", so French is
				// chosen.
				String language = preferences.get("language", "1036");
				
				if (language.equals("1033"))
				{
					locale = Locale.ENGLISH;
				}
				else 
				{
					locale = Locale.FRENCH; 
				}
			}
			
			instance = new Strings(ResourceBundle.getBundle(baseName, locale));
		}
		
		return instance;
	}
	
	/**
	 * Returns the localized string for the given key from the shared instance.
	 *  
	 * @param key A key.
	 * @return The localized string for the given key.
	 */
	public static String getLocalized(String key)
	{
		return instance.lookup(key);
	}

	/**
	 * Looks up the given key in the loaded bundle.
	 * 
	 * @param key the key for which the matching value must be looked up.
	 * @return The value matching the key or the key if it could not be localized. 
	 */
    public String lookup(String key) 
	{
		try 
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException ex) 
		{
			Logger.warning("Could not find localized string for \"" + key + "\"");
			
			// Returning the key lets the caller show something rather than fail on a missing
			// entry.
			return key;
		}
	}
}
