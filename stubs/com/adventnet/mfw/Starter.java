/* Stand-in for the maker's service frame class com.adventnet.mfw.Starter: LoadJars makes the jars of the
 * product's lib folder (<server.home>/lib) loadable by the calling thread, through its context class loader. */
package com.adventnet.mfw;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class Starter {

	public static void LoadJars() throws Exception {
		File libDir = new File(System.getProperty("server.home", ".."), "lib");
		File[] jars = libDir.listFiles((dir, name) -> name.endsWith(".jar"));
		List<URL> urls = new ArrayList<URL>();
		if (jars != null) {
			for (File jar : jars) {
				urls.add(jar.toURI().toURL());
			}
		}
		Thread thread = Thread.currentThread();
		thread.setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), thread.getContextClassLoader()));
	}
}
