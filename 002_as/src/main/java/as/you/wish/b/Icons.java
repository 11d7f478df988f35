/*
 * Loads images from the classpath by short name and caches them for the life of the program.
 * getIcon checks the cache first and loads on a miss; the named getters are shortcuts for fixed
 * names.
 */
package as.you.wish.b;

import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class Icons
{

    private static Map<String, ImageIcon> ICONS = new HashMap<String, ImageIcon>();

    private static String[] EXTENSIONS = { "png", "jpg", "gif" };

    private static ImageIcon loadIcon(String name)
    {
        ImageIcon icon = null;
        for (String extension : EXTENSIONS)
        {
            // The folder depends on whether this is an installed build. Extensions are tried in
            // the order png, jpg, gif and the first match wins, so if both a.png and a.gif exist,
            // a.png is used.
            String path = Environment.isInstalledBuild() ? "resource/icons/" : "Icons/";
            path += name + "." + extension;
            URL source = Icons.class.getClassLoader().getResource(path);
            if (source != null)
            {
                icon = new ImageIcon(source);
                break;
            }
        }
        return icon;
    }

    public static ImageIcon getIcon(String name)
    {
        // The cache is keyed by the bare name, with no folder or extension.
        ImageIcon icon = ICONS.get(name);
        // missing icons are cached as null so the lookup is not repeated
        if (icon == null && !ICONS.containsKey(name))
        {
            icon = loadIcon(name);
            if (icon == null)
            {
                Logger.warning("Image resource '" + name + "' not found");
            }
            // Callers get the same null on every later request for a missing name, and the warning
            // is not logged again.
            ICONS.put(name, icon);
        }
        return icon;
    }

    public static ImageIcon getProtectedIcon()
    {
        return getIcon("protected");
    }

    public static ImageIcon getUnprotectedIcon()
    {
        return getIcon("unprotected");
    }

    public static ImageIcon getLogoIcon()
    {
        return getIcon("xooloo");
    }

}
