/*
 * Lazily creates a single UserDefaults-backed configuration by trying several ways to load
 * livemark.cfg in turn: a system classpath resource (the lowercase name under basePath on Linux,
 * "Livemark.cfg" elsewhere), then a file URL, then a File that must exist, then a plain path
 * string. Each failure falls through to the next attempt. If all of them fail, instance stays
 * null, getInstance returns null, and the next call retries the whole chain. basePath is read only
 * during that creation, so setBaseDirectory must run before the first getInstance to have any
 * effect.
 */
package as.you.engine.config;

import as.you.wish.util.DebugFlags;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.f.c.UserDefaults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class LivemarkConfig extends UserDefaults {
	private static LivemarkConfig instance;
	private static String basePath = "./";
	
	protected LivemarkConfig(URL configFile) throws IOException, URISyntaxException {
		super(configFile);
	}

	protected LivemarkConfig(String configFile) throws IOException, FileNotFoundException {
		super(configFile);
	}
	
	protected LivemarkConfig(File file) throws IOException, NullPointerException  {
		super(file);
	}
	
	public static LivemarkConfig getInstance() {
		if (instance == null) {
			synchronized (LivemarkConfig.class) 
			{
				if (instance == null) {
					try {
						URL courseURL;
						if (NativeLoader.getOSType() == NativeLoader.OSType.Linux)
							courseURL = ClassLoader.getSystemResource(basePath+"livemark.cfg");
						else
							courseURL = ClassLoader.getSystemResource("Livemark.cfg");
						instance = new LivemarkConfig(courseURL);
					} catch (Exception courseException) {
						try {
							URL fileURL = new URL("file://"+basePath+"livemark.cfg");
							instance = new LivemarkConfig(fileURL);							
						} catch (Exception fileException) {
							try {
								File file = new File(basePath+"livemark.cfg");

								if (! file.exists()) {
									// Throwing here skips the File constructor and moves on to the
									// last attempt, which uses the path string.
									throw new Exception(file+" does not exist");
								}

								instance = new LivemarkConfig(file);							
							} catch (Exception fileObjectException) {
								try {
									// Last attempt; its failure is swallowed.
									instance = new LivemarkConfig(basePath+"livemark.cfg");
								} catch (Exception finalException) {
								}
							}
						}
					}
				}
			}
		}

		return instance;
	}
	
	/**
	 * Exits the process with status 0 if the argument is not a directory. Otherwise it adds a
	 * trailing slash so that concatenation forms a path, e.g. "/opt/lm" becomes "/opt/lm/" and the
	 * file is "/opt/lm/livemark.cfg". The same value goes to DebugFlags.
	 */
	public static void setBaseDirectory(String b) {
		if (! new File(b).isDirectory()) {
			System.out.println("Error, illegal argument. Review your command line argument for option --c.");
			System.out.println("Exit Livemark Server Now.");
			System.exit(0);
		}
		else {
			if (! b.endsWith("/")) {
				b += "/";
			}
		}
		
		basePath = b;
		
		DebugFlags.setConfigDirectory(b);
	}

}
