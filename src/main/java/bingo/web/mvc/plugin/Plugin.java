package bingo.web.mvc.plugin;

import javax.servlet.http.HttpServlet;

/**
 * 
 * 系统插件
 */
public interface Plugin {

	/**
	 * Plugin initialization
	 */
	void init(HttpServlet servlet);

	/**
	 * Plugin destroy
	 */
	void destory(HttpServlet servlet);

}
