/*
 * Plugin whose init and destory hooks only print a line to standard output and ignore the servlet
 * passed in.
 */
package bingo.action;

import bingo.web.mvc.plugin.Plugin;

import javax.servlet.http.HttpServlet;

public class SystemPlugin implements Plugin{

	@Override
	public void destory(HttpServlet servlet) {
		System.out.println("SystemPlugin destory");
	}

	@Override
	public void init(HttpServlet servlet) {
		System.out.println("SystemPlugin init");
	}
 
}
