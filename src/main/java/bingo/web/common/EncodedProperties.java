/*
 * Loads properties from every resource matched by a Spring location pattern, and re-decodes their
 * text when an ENCODING entry names a charset other than ISO-8859-1. getInstance builds a parent
 * whose own table holds entries from non-file resources, such as ones inside a jar, and adds one
 * child for each file-system resource; each child keeps its file and modification time.
 * getProperty looks in the parent first, then in the children in resolution order, and returns
 * from the first child that holds the key. When reload is on, each lookup first calls
 * refreshIfModified, which walks the children and reloads any whose file is newer than its stored
 * time.
 */
package bingo.web.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class EncodedProperties extends Properties {
	private static final Log log = LogFactory.getLog(EncodedProperties.class);

	private static final long serialVersionUID = 1L;

	/**
	 * An entry with this key picks the charset used to re-decode the entries loaded with it; in
	 * the parent it stays set, so it also applies to later classpath resources that do not set it.
	 */
	public static final String ENCODING_KEY = "ENCODING";

	// 属性文件必须使用该编码
	private static final String ENCODING_PROPERTIES = "ISO-8859-1";

	public static final String ENCODING_DEFAULT = "ISO-8859-1";

	// 当前主PROP文件
	private File propFile;

	// 当前主PROP文件修改时间
	private long lastModifiedTime;

	// 当前资源文件绝对路径
	private String path;

	// 获取当前资源文件路径
	public String getPath() {
		return path;
	}

	// 用于多线程操作时的同步模式
	private static final Object lock = new Object();

	// 子资源的属性集合
	private List<EncodedProperties> subProperties = new ArrayList<EncodedProperties>();

	/** 全局开关, 控制是否支持热重加载 */
	public static boolean GLOBEL_ENABLE_RELOAD = true;

	/**
	 * Children are built with this constructor, so each has its own fresh defaults table and an
	 * ENCODING set in one file stays local to that child.
	 */
	public EncodedProperties() {
		this(new Properties());
	}

	/**
	 * 刷新指定资源，通常用于当前资源变更时刷新内存
	 * 
	 * @param resFile
	 */
	public synchronized void refresh(File resFile) {

		// 如果存在主资源文件,则重新加载
		if (path != null) {
			log.debug(new StringBuilder("refresh resource ").append(
					resFile.getName()).toString());
			try {
				InputStream is = new FileInputStream(resFile);
				// The time is stored before loading, so a load that throws is only logged and is
				// not tried again until the file changes again.
				lastModifiedTime = resFile.lastModified();

				// xml文件的加载
				if (path.endsWith(".xml")) {
					// Loading merges into the existing table, so keys removed from the file keep
					// their old values.
					this.loadFromXml(is);
				}
				// properties的加载
				else if (path.endsWith(".properties")) {
					this.load(is);
				}
				is.close();
			} catch (Exception e) {
				log.error("刷新资源文件时出现错误...", e);
			}
		}

		// 如果含有子资源,则逐一重新加载
		if (subProperties != null && !subProperties.isEmpty()) {
			// The parent built by getInstance has no path, so refreshing it only reloads its
			// children, each from its own file.
			for (EncodedProperties p : subProperties) {
				p.refresh(p.propFile);
			}
		}

	}

	@Override
	public String getProperty(String key) {

		// The global switch and the instance flag must both be true; children never get the flag,
		// so checks run through the parent, whose refreshIfModified covers every child.
		if (GLOBEL_ENABLE_RELOAD && autoReloadOnModify) {
			synchronized (lock) {
				// With auto reload on, every lookup checks file modification times, and the check
				// is serialized on one static lock shared by all instances.
				refreshIfModified();
			}
		}

		// super.getProperty also falls back to the defaults table, so ENCODING always resolves
		// here and is never looked up in children.
		String property = super.getProperty(key);
		if (property == null && subProperties != null
				&& !subProperties.isEmpty()) {

			for (EncodedProperties p : subProperties) {
				// containsKey checks only a child's own table and not its defaults, so the first
				// child that really defines the key wins.
				if (p.containsKey(key)) {
					return p.getProperty(key);
				}
			}

		}

		return property;
	}

	/**
	 * 以给定的默认属性构造, 并在默认属性中设置编码
	 * 
	 * @param defaults
	 */
	public EncodedProperties(Properties defaults) {
		super(defaults);
		// Writing into the given table makes ENCODING resolve to ISO-8859-1 for any instance whose
		// loaded entries do not set it.
		defaults.setProperty(ENCODING_KEY, ENCODING_PROPERTIES);

	}

	@Override
	public void load(InputStream inStream) throws IOException {
		Properties loaded = new Properties();
		loaded.load(inStream);
		putAll(loaded);
		// super.getProperty skips the reload check and child lookup of the override and falls back
		// to defaults, so with no ENCODING entry this is ISO-8859-1 and the method returns.
		String encoding = super.getProperty(ENCODING_KEY);

		// 如果开始使用ISO-8859-1直接解码就返回
		if (ENCODING_PROPERTIES.equals(encoding))
			return;

		try {
			// Only the entries read by this call are re-decoded, so entries from earlier loads
			// are not decoded twice.
			java.util.Map.Entry[] entries = new java.util.Map.Entry[loaded.entrySet()
					.size()];
			loaded.entrySet().toArray(entries);
			for (int i = entries.length - 1; i >= 0; i--) {
				java.util.Map.Entry entry = entries[i];
				String value = (String) entry.getValue();
				// Properties.load reads each byte as one ISO-8859-1 char, so getBytes gets the raw
				// bytes back; with ENCODING=UTF-8 the bytes C3 A9, read as the two chars Ã and ©,
				// decode to é.
				value = new String(value.getBytes(ENCODING_PROPERTIES),
						encoding);
				String key = new String(((String) entry.getKey())
						.getBytes(ENCODING_PROPERTIES), encoding);
				setProperty(key, value);
			}
		} catch (UnsupportedEncodingException e) {
			log.error("不支持的编码 " + encoding, e);
			// An unknown charset name fails on the first entry, so the entries added by putAll
			// stay as read.
			return;
		}
	}

	protected static EncodedProperties getInstance(String propertyFileLocation) {

		if (propertyFileLocation == null || propertyFileLocation.trim().equals(""))
			throw new IllegalArgumentException("属性文件的路径不能为空 ....");

		EncodedProperties p = new EncodedProperties();

		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

		Resource[] resources = null;

		try {
			// The resolver expands a pattern into all matching resources; if resolving throws,
			// this method returns null, not an empty instance.
			resources = resolver.getResources(propertyFileLocation);
		} catch (IOException ioe) {
			log.error("读取资源文件时出现错误,返回null ...", ioe);
			return null;
		}

		for (Resource res : resources) {

			try {

				InputStream is = null;
				URL resourceUrl = res.getURL();
				String fileName = res.getFilename();

				// 如果是应用路径下的文件资源则加载外部文件系统, 否则加载器加载
				if ("file".equals(resourceUrl.getProtocol())) {
					// A file-system resource gets its own child so its file and time can be
					// checked later; other protocols load straight into the parent and are never
					// reloaded.
					EncodedProperties subProperty = new EncodedProperties();
					subProperty.propFile = res.getFile();
					subProperty.path = subProperty.propFile.getAbsolutePath();
					subProperty.lastModifiedTime = subProperty.propFile
							.lastModified();
					is = new FileInputStream(subProperty.propFile);
					// xml文件的加载
					if (fileName.endsWith(".xml")) {
						subProperty.loadFromXml(is);
					}
					// properties的加载
					else if (fileName.endsWith(".properties")) {
						subProperty.load(is);
					}
					is.close();

					// The child is added even when the name ends in neither suffix, in which case
					// it stays empty.
					p.subProperties.add(subProperty);
					log.debug("成功从文件系统加载资源文件[" + subProperty.path + "]...");

				} else {
					log.debug("资源文件["
							+ fileName
							+ "]不存在于文件系统,将通过ClassLoader进行加载,热修改功能关闭...");
					is = res.getInputStream();
					// xml文件的加载
					if (fileName.endsWith(".xml")) {
						p.loadFromXml(is);
					}
					// properties的加载
					else if (fileName.endsWith(".properties")) {
						p.load(is);
					}
					is.close();

				}

			} catch (Exception e) {
				// A failing resource is logged and skipped; the remaining resources still load.
				log.error("加载属性文件时出现错误 ... ", e);
			}
		}

		return p;
	}

	@SuppressWarnings("unchecked")
	protected synchronized void loadFromXml(InputStream is) throws Exception {
		// The bytes are buffered so the fallback parser can read the same content after the first
		// attempt has used up the stream.
		byte[] xml = is.readAllBytes();
		try {
			// Only a RuntimeException leads to the fallback; InvalidPropertiesFormatException and
			// other IOExceptions from loadFromXML reach the caller.
			this.loadFromXML(new ByteArrayInputStream(xml));
		} catch (RuntimeException e) {
			// 否则进行解释，同时加上对编码的处理
			SAXBuilder builder = new SAXBuilder();
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new ByteArrayInputStream(xml));
			Element rootElement = doc.getRootElement();
			// Only direct entry children of the root are read, each key from its key attribute and
			// each value from its text.
			List<Element> list = rootElement.getChildren("entry");
			if (list != null && !list.isEmpty()) {
				for (int i = 0; i < list.size(); i++) {
					Element element = list.get(i);
					String key = element.getAttributeValue("key");
					String value = element.getText();
					// ENCODING is read from this table before each entry, so an ENCODING entry in
					// this document affects only entries after it; keys are not re-decoded.
					if (!ENCODING_PROPERTIES
							.equals(super.getProperty(ENCODING_KEY))) {
						value = new String(value.getBytes(ENCODING_PROPERTIES),
								super.getProperty(ENCODING_KEY));
					}
					super.setProperty(key, value);
				}
			}
		}
	}

	/**
	 * make a new instance,call method "getProperty" to get the property value
	 * 
	 * @param propertyFileLocation
	 *            属性文件的路径，支持通配符，例如classpath*:conf/*.properties可以载入conf目录下的所有带properties扩展名的属性文件
	 * @param autoReloadOnModify
	 *            是否在修改时自动重新加载
	 * @return 属性集合
	 */
	public static Properties getInstance(String propertyFileLocation,
			boolean autoReloadOnModify) {
		EncodedProperties p = EncodedProperties.getInstance(propertyFileLocation);
		// The flag is set on the returned parent only, and its lookups check all children.
		p.setAutoReloadOnModify(autoReloadOnModify);
		return p;
	}

	/**
	 * 第一级参数为主文件
	 * 
	 * @return 当前属性是否有修改
	 */
	protected boolean refreshIfModified() {

		boolean isModified = false;

		// 如果存在主资源文件
		if (propFile != null) {
			// A file whose time is later than the stored one counts as changed, and refresh then
			// stores the new time.
			isModified = lastModifiedTime < propFile.lastModified();
			if (isModified) {
				this.refresh(propFile);
			}
		}

		// 如果含有子资源,则逐一重新加载
		if (subProperties != null && !subProperties.isEmpty()) {
			for (EncodedProperties p : subProperties) {
				// The call comes first in the condition, so every child is checked even after an
				// earlier one reported a change.
				if (p.refreshIfModified())
					isModified = true;
			}
		}

		return isModified;
	}

	/**
	 * Off by default; getInstance(location, flag) sets it on the returned parent.
	 */
	private boolean autoReloadOnModify = false;

	public void setAutoReloadOnModify(boolean autoReloadOnModify) {
		this.autoReloadOnModify = autoReloadOnModify;
	}

	public boolean isAutoReloadOnModify() {
		return autoReloadOnModify;
	}

	public List<EncodedProperties> getSubProperties() {
		// Returns the live list, so changes to it change which children are searched and
		// refreshed.
		return subProperties;
	}

}
