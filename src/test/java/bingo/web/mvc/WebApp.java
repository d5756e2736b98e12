/*
 * Reads web.xml once in the constructor and copies its context parameters into a shared mock
 * context, overriding contextConfigLocation with the caller's file. Requests are built with name
 * and value pairs and run through the one declared filter ahead of the last servlet, and stop
 * destroys every servlet.
 */
package bingo.web.mvc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Test helper: starts the filter and servlets that WEB-INF/web.xml declares, in its order,
 * on Spring's mock servlet API, and sends requests through them.
 */
public class WebApp {

	/**
	 * Resources resolve against the webapp folder on the file system, so tests have to run from
	 * the project root.
	 */
	private final MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());

	private final List<Servlet> servlets = new ArrayList<Servlet>();

	private final Filter filter;

	public WebApp(String contextConfigLocation) throws Exception {
		Element webXml = new SAXBuilder().build(new File("src/main/webapp/WEB-INF/web.xml")).getRootElement();
		Namespace ns = webXml.getNamespace();
		context.setServletContextName(webXml.getChildText("display-name", ns));
		for (Object param : webXml.getChildren("context-param", ns)) {
			context.addInitParameter(((Element) param).getChildText("param-name", ns), ((Element) param).getChildText("param-value", ns));
		}
		// Added after the web.xml parameters so the caller's configuration file is the one the
		// servlets see.
		context.addInitParameter("contextConfigLocation", contextConfigLocation);
		for (Object element : webXml.getChildren("servlet", ns)) {
			Servlet servlet = (Servlet) Class.forName(((Element) element).getChildText("servlet-class", ns)).newInstance();
			servlet.init(new MockServletConfig(context, ((Element) element).getChildText("servlet-name", ns)));
			servlets.add(servlet);
		}
		// Only the first filter element is used, and it is initialized after the servlets.
		filter = (Filter) Class.forName(webXml.getChild("filter", ns).getChildText("filter-class", ns)).newInstance();
		filter.init(new MockFilterConfig(context));
	}

	/** A request to the dispatcher, which web.xml declares last; params are name, value pairs. */
	public MockHttpServletRequest request(String method, String path, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest(context, method, path);
		request.setServletPath(path);
		// Parameters come in name, value order; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	public MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The chain calls the filter first and then the last servlet; earlier servlets only ran
		// their init.
		new MockFilterChain(servlets.get(servlets.size() - 1), filter).doFilter(request, response);
		return response;
	}

	public MockHttpServletResponse get(String path, String... params) throws Exception {
		return send(request("GET", path, params));
	}

	public void stop() {
		for (Servlet servlet : servlets) {
			servlet.destroy();
		}
	}
}
