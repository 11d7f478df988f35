/*
 * Loads Swing icons from the classpath by base name, trying png, jpg and gif in that order. The
 * folder depends on whether the build is installed. Each result, including a miss stored as null,
 * is cached in a static map, so the lookup and the warning happen once per name.
 */
package as.you.wish.b;

import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class IconLoader {
    private static Map<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();
    private static String[] extensions = new String[]{"png", "jpg", "gif"};

    private static ImageIcon findIconResource(String name) {
        ImageIcon icon = null;
        for (String extension : extensions) {
            // In an installed build, "protected" tries resource/icons/protected.png, then .jpg,
            // then .gif; the first one found is used.
            String path = (Environment.isInstalledBuild() ? "resource/icons/" : "Icons/") + name + "." + extension;
            URL url = IconLoader.class.getClassLoader().getResource(path);
            if (url != null) {
                icon = new ImageIcon(url);
                break;
            }
        }
        return icon;
    }

    public static ImageIcon getIcon(String name) {
        ImageIcon icon = iconCache.get(name);

        // containsKey tells a cached miss, stored as null, apart from a name that has not been
        // looked up yet.
        if (icon == null && !iconCache.containsKey(name)) {
            icon = findIconResource(name);
            if (icon == null) {
                Logger.warning("Image resource '" + name + "' not found");
            }
            iconCache.put(name, icon);
        }

        return icon;
    }

    public static ImageIcon getProtectedIcon() {
        return getIcon("protected");
    }

    public static ImageIcon getUnprotectedIcon() {
        return getIcon("unprotected");
    }

    public static ImageIcon getLogoIcon() {
        // Loads the logo icon by its fixed base name.
        return getIcon("xooloo");
    }

}
