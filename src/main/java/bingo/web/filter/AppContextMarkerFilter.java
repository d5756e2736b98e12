/*
 * Servlet filter that, for each request, reads the web application's display name from the servlet
 * context and passes it to AppContextMarker before handing the request on.
 */
package bingo.web.filter;

import bingo.web.AppContextMarker;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 标识当前应用的过滤器, 用于某些全局索引及共享变量区分应用
 */
public class AppContextMarkerFilter implements Filter {

	public AppContextMarkerFilter() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		// getSession() creates a session when the request has none.
		String contextName = req.getSession().getServletContext()
				.getServletContextName();
		// Without a display-name the request fails with an exception and never reaches the rest of
		// the chain.
		if (contextName == null)
			throw new IllegalArgumentException(
					"a unique display-name in web.xml is required ...");
		AppContextMarker.setCurrentContextMarker(contextName);
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

}
