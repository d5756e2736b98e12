/*
 * Tests Config and EncodedProperties. Config returns entries from jar resources under config/ on
 * the context class loader alongside page.size and falls back to a default for a missing key.
 * EncodedProperties decodes text by its ENCODING entry, reads XML files from the same location and
 * picks up rewritten files.
 */
package bingo.web.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheShippedSettingsAndThoseInJarsOrTheDefault() throws Exception {
		File jar = folder.newFile("config.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("config/"));
			out.putNextEntry(new JarEntry("config/jar.properties"));
			out.write("from.jar=yes\n".getBytes(StandardCharsets.UTF_8));
		}
		// Config finds the jar entry through the thread's context class loader set here; the
		// parent loader keeps the project's own resources visible, so page.size still resolves.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
		assertEquals("yes", Config.getProperties().getProperty("from.jar"));
		assertEquals("20", Config.getProperties().getProperty("page.size"));
		assertEquals("20", Config.getString("page.size"));
		assertEquals(Integer.valueOf(20), Config.getInt("page.size", 0));
		// A missing key gives back the supplied default.
		assertEquals(Integer.valueOf(7), Config.getInt("no.such.key", 7));
	}

	@Test
	public void decodesLoadsXmlAndReloadsChangedFiles() throws Exception {
		File text = folder.newFile("a.properties");
		write(text, "ENCODING=UTF-8\ngreeting=\u4f60\u597d\n");
		write(folder.newFile("b.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"fromXml\">yes</entry></properties>\n");
		// The wildcard location loads every file in the folder, both the properties file and the
		// XML one, into one Properties.
		Properties properties = EncodedProperties.getInstance("file:" + folder.getRoot() + "/*", true);
		assertEquals("\u4f60\u597d", properties.getProperty("greeting"));
		assertEquals("yes", properties.getProperty("fromXml"));
		write(text, "ENCODING=UTF-8\ngreeting=hi\n");
		// Moving the modification time forward makes the rewrite detectable even when it lands
		// within the file system's timestamp resolution.
		text.setLastModified(text.lastModified() + 2000);
		assertEquals("hi", properties.getProperty("greeting"));
		EncodedProperties twice = new EncodedProperties();
		// Loading a second stream with no ENCODING entry must not undo the decoding already
		// applied to the first.
		twice.load(new ByteArrayInputStream("ENCODING=UTF-8\ngreeting=\u4f60\u597d\n".getBytes(StandardCharsets.UTF_8)));
		twice.load(new ByteArrayInputStream("other=x\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("\u4f60\u597d", twice.getProperty("greeting"));
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
