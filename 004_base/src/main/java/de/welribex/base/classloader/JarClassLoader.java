package de.welribex.base.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes and resources from jar files, extensions and action packs; more jars can be added
 * after it was created.
 */
public class JarClassLoader extends URLClassLoader {

	public JarClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
}
