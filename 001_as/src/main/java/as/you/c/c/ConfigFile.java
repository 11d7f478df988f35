package as.you.c.c;

import as.you.wish.util.Environment;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.f.c.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class ConfigFile extends Configuration
{
    private static ConfigFile instance;

    protected ConfigFile(final URL url) throws IOException, URISyntaxException {
        super(url);
    }

    protected ConfigFile(final String string) throws IOException,
            FileNotFoundException
    {
        super(string);
    }

    protected ConfigFile(final File file) throws IOException, NullPointerException
    {
        super(file);
    }

    /**
     * Tries the class-path copy, a file: URL, an existing File, then a path string, each after the
     * previous one fails. If all fail it returns null, and the next call tries again.
     */
    public static ConfigFile getInstance() {
        if (ConfigFile.instance == null) {
            synchronized (ConfigFile.class) {
                if (ConfigFile.instance == null)
                    try {
                        URL cfg;
                        // On Linux the class-path lookup uses the config directory; elsewhere it
                        // looks for "Livemark.cfg" at the root.
                        if (NativeLoader.getOSType() == NativeLoader.OSType.Linux) {
                            cfg =
                                ClassLoader.getSystemResource(configDirectory + "livemark.cfg");
                        } else {
                            cfg = ClassLoader.getSystemResource("Livemark.cfg");
                        }
                        ConfigFile.instance = new ConfigFile(cfg);
                    } catch (final Exception e0) {
                        try {
                            ConfigFile.instance = new ConfigFile(new URL("file://" + configDirectory + "livemark.cfg"));
                        } catch (final Exception e) {
                            try {
                                final File cfg = new File(configDirectory + "livemark.cfg");
                                if (! cfg.exists()) {
                                    throw new Exception(cfg
                                        + " does not exist");
                                }
                                ConfigFile.instance = new ConfigFile(cfg);
                            } catch (final Exception e2) {
                                try {
                                    ConfigFile.instance = new ConfigFile(configDirectory+"livemark.cfg");
                                } catch (final Exception e3) {
                                }
                            }
                        }
                    }
            }
        }
        return instance;
    }


    private static String configDirectory = "./";
    
    /**
     * Must be before getInstance.
     * @param path
     */
    public static void setConfigDirectory(String path)
    {
        // Must run before the first getInstance, since the instance is cached. Adds a trailing
        // slash so file names can be appended, e.g. "conf" becomes "conf/". A path that is not a
        // directory ends the process with status 0.
        final File tmp = new File(path);
        if (tmp.isDirectory())
        {   
            if (!path.endsWith("/"))
                path+="/";
            
        } else {
            System.out.println("Error, illegal argument. Review your command line argument for option --c.");
            System.out.println("Exit Livemark Server Now.");
            System.exit(0);
        }
        configDirectory = path;
        Environment.setBaseDirectory(path);
    }


}
