/*
 * Base for action classes. It gives each subclass its own logger, maps view keys through a
 * Properties table before forwarding or redirecting via ActionContext, and fetches beans by ID and
 * type from ContextServiceLocator.
 */
package bingo.web.action;

import bingo.web.common.ActionContext;

import bingosoft.jcf.service.impl.ContextServiceLocator;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseAction {
	
	/**
	 * 记录日志信息
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * 视图的映射
	 */
	private Properties  viewMapping = new Properties();

	public Properties getViewMapping() {
		return viewMapping;
	}

	public void setViewMapping(Properties viewMapping) {
		this.viewMapping = viewMapping;
	}
	public void forwardToView(String viewKey) throws ServletException, IOException{
		// A key missing from the mapping is used directly as the path, so forwardToView("/a.jsp")
		// works even with an empty mapping.
		ActionContext.forward(viewMapping.getProperty(viewKey,viewKey));
	}
	public void redirectToView(String viewKey) throws ServletException, IOException{
		ActionContext.redirect(viewMapping.getProperty(viewKey,viewKey));
	}
	
	@SuppressWarnings("unchecked")
	protected  <T> T getBean(String beanID,Class<T> type){
		return (T)ContextServiceLocator.getInstance().getBean(type, beanID);
	}
	
	
	protected static String appendParamToURI(String URL,String paramName,String paramValue){
		String appendedURI = URL;
		if(appendedURI!=null){
			// The separator depends on whether a query is already present: "/list" becomes
			// "/list?p=1", and "/list?q=2" becomes "/list?q=2&p=1". A null URL is returned as
			// null.
			if(appendedURI.indexOf("?")<0){
				appendedURI+="?";
			}else{
				appendedURI+="&";
			}
			appendedURI+=(paramName+"="+paramValue);
		}
		return appendedURI;
	}
}
