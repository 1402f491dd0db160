/*
 * Stand-in for com.dalnevan.util.classloader.ResourceLoader of the maker's utility library, which
 * is not available: finds classpath resources with the context class loader, falling back on
 * this library's loader, and lists the resources of a classpath folder.
 */
package com.dalnevan.util.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ResourceLoader {

	private ResourceLoader() {
	}

	/**
	 * @param name a resource name such as "a/b.txt" (a leading '/' is ignored)
	 * @return its URL, or null if absent
	 */
	public static URL getResource(final String name) {

		final String path = strip(name);
		final ClassLoader context = Thread.currentThread().getContextClassLoader();
		final URL url = context == null ? null : context.getResource(path);
		return url != null ? url : loader().getResource(path);
	}

	/**
	 * @return every resource of that name (a leading '/' is ignored), never null
	 */
	public static Enumeration<URL> getResources(final String name) throws IOException {

		final String path = strip(name);
		final ClassLoader context = Thread.currentThread().getContextClassLoader();
		final Enumeration<URL> urls = context == null ? null : context.getResources(path);
		return urls != null && urls.hasMoreElements() ? urls : loader().getResources(path);
	}

	/**
	 * Lists the resources directly in the classpath folder root (null or "" for the classpath root,
	 * which only covers directories) whose file name matches the regex as a whole, in directories
	 * (file: URLs) and in jars that have an entry for the folder (jar: URLs), sorted by URL.
	 *
	 * @return the resources found, never null
	 */
	public static Collection<Resource> getMatchingResources(final String root, final String fileNameRegex) throws IOException {

		String folder = strip(root == null ? "" : root.trim());
		if (!folder.isEmpty() && !folder.endsWith("/")) {
			folder += '/';
		}
		final Pattern pattern = Pattern.compile(fileNameRegex);
		final TreeMap<String, Resource> found = new TreeMap<>();
		final Enumeration<URL> folders = getResources(folder);
		while (folders.hasMoreElements()) {
			final URL url = folders.nextElement();
			if ("file".equals(url.getProtocol())) {
				final Path dir;
				try {
					dir = Paths.get(url.toURI());
				} catch (final URISyntaxException | IllegalArgumentException e) {
					throw new IOException("Bad folder URL " + url, e);
				}
				if (Files.isDirectory(dir)) {
					try (Stream<Path> files = Files.list(dir)) {
						for (final Path file : (Iterable<Path>) files::iterator) {
							if (Files.isRegularFile(file) && pattern.matcher(file.getFileName().toString()).matches()) {
								final URL fileUrl = file.toUri().toURL();
								found.put(fileUrl.toExternalForm(), new Resource(fileUrl));
							}
						}
					}
				}
			} else if ("jar".equals(url.getProtocol())) {
				final JarURLConnection connection = (JarURLConnection) url.openConnection();
				final String prefix = connection.getEntryName() == null ? "" : connection.getEntryName();
				try (InputStream in = connection.getJarFileURL().openStream(); ZipInputStream jar = new ZipInputStream(in)) {
					for (ZipEntry entry = jar.getNextEntry(); entry != null; entry = jar.getNextEntry()) {
						final String name = entry.getName();
						if (!entry.isDirectory() && name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0
								&& pattern.matcher(name.substring(prefix.length())).matches()) {
							final URL entryUrl = new URL("jar:" + connection.getJarFileURL().toExternalForm() + "!/" + name);
							found.put(entryUrl.toExternalForm(), new Resource(entryUrl));
						}
					}
				}
			}
		}
		return new ArrayList<>(found.values());
	}

	private static String strip(final String name) {

		return name != null && name.startsWith("/") ? name.substring(1) : name;
	}

	private static ClassLoader loader() {

		final ClassLoader loader = ResourceLoader.class.getClassLoader();
		return loader != null ? loader : ClassLoader.getSystemClassLoader();
	}
}
