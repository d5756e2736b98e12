package bingo.web.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheShippedSettingsOrTheDefault() {
		assertEquals("20", Config.getString("page.size"));
		assertEquals(Integer.valueOf(20), Config.getInt("page.size", 0));
		assertEquals(Integer.valueOf(7), Config.getInt("no.such.key", 7));
	}

	@Test
	public void decodesLoadsXmlAndReloadsChangedFiles() throws Exception {
		File text = folder.newFile("a.properties");
		write(text, "ENCODING=UTF-8\ngreeting=\u4f60\u597d\n");
		write(folder.newFile("b.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"fromXml\">yes</entry></properties>\n");
		Properties properties = EncodedProperties.getInstance("file:" + folder.getRoot() + "/*", true);
		assertEquals("\u4f60\u597d", properties.getProperty("greeting"));
		assertEquals("yes", properties.getProperty("fromXml"));
		write(text, "ENCODING=UTF-8\ngreeting=hi\n");
		text.setLastModified(text.lastModified() + 2000);
		assertEquals("hi", properties.getProperty("greeting"));
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
