/*
 * Static helpers that act on the request and response bound to the current thread. init stores
 * both in two ThreadLocals and every other helper reads them back, so init must run on the thread
 * first or the helpers meet a null request or response. The helpers cover forwarding and
 * redirecting, copying parameters into beans and maps, typed parameter reads, writing JSON, text,
 * HTML or XML bodies, small alert-and-navigate scripts, session and request attributes, form
 * binding and Commons Validator checks.
 */
package bingo.web.common;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorException;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.validator.BeanValidatorForm;
import org.apache.struts.validator.LazyValidatorForm;
import org.apache.struts.validator.Resources;

/**
 * 请求上下文
 * 假如有一次请求需要在多个地方访问到，不希望通过参数传递的话，可以将整个上下文放置在THREAD中
 */
public class ActionContext {

	private static final Log log = LogFactory.getLog(ActionContext.class);

	/**
	 * This is a plain ThreadLocal, not an inheritable one, so threads started while handling a
	 * request do not see it.
	 */
	private static ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<HttpServletRequest>();

	private static ThreadLocal<HttpServletResponse> responseHolder = new ThreadLocal<HttpServletResponse>();

	public static final HttpServletRequest getRequest() {
		return requestHolder.get();
	}

	public static final HttpServletResponse getResponse() {
		return responseHolder.get();
	}
	/**
	 * 绑定当前线程的请求和响应
	 * @param request
	 * @param response
	 */
	public static void init(HttpServletRequest request, HttpServletResponse response) {
		requestHolder.set(request);
		responseHolder.set(response);
	}
	/**
	 * 清理当前线程的请求和响应，释放资源
	 */
	public static void destory() {
		// Clears both slots so that a pooled thread reused for another request does not keep the
		// previous request and response.
		requestHolder.set(null);
		responseHolder.set(null);
	}
	/**
	 * 服务端跳转，页面地址保持不变
	 * @param pathName
	 * @throws ServletException
	 * @throws IOException
	 */
	public static final void forward(String pathName)
			throws ServletException, IOException {
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();
		// The container resolves a path without a leading slash relative to the current request,
		// and the response must not be committed yet.
		RequestDispatcher dispatcher = getRequest().getRequestDispatcher(
				pathName);

		dispatcher.forward(request, response);
	}
	/**
	 * 进行页面的跳转
	 * @param pathName
	 * @throws IOException
	 */
	public static final void redirect(String pathName) throws IOException {
		HttpServletResponse response = getResponse();

		// sendRedirect needs an uncommitted response, and the container resolves a relative path
		// against the request URL.
		response.sendRedirect(pathName);
	}
	
	public static final <T> T fillBean(Class<T> targetClass) throws InstantiationException,IllegalAccessException,ServletException{
		// The class needs a public no-argument constructor. Struts RequestUtils.populate then
		// copies request parameters onto bean properties with matching names.
		T instance = targetClass.newInstance();
		RequestUtils.populate(instance, getRequest());
		return instance;
	} 
	
	public static final <T> T fillBean(T targetBean) throws ServletException{
		RequestUtils.populate(targetBean, getRequest());
		return targetBean;
	}

	/**
	 * 获取请求中的所有参数，单值参数放在String中，多值参数放在数组中
	 * @return
	 */
	public static Map<String,Object> getParameterMap(){
		HttpServletRequest request = getRequest(); 
		Enumeration names = request.getParameterNames();
		Map<String,Object> map = new HashMap<String,Object>();
		// For a=1&a=2&b=3 the map holds a -> {"1","2"} and b -> "3", so callers must check a
		// value's type before casting it.
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			String[] s = request.getParameterValues(name);
			if(s!= null){
				if(s.length > 1){
					map.put(name, s);
				}else{
					map.put(name, s[0]);
				}
			}
		}
		return map;
	}
	/**
	 * 渲染json数据到前台
	 * @param json
	 */
	public static void renderJSON(String json){
		render(json, "text/x-json;charset=UTF-8");
	}
	
	/**
	 * 渲染纯文本数据到前台
	 * @param text
	 */
	public static void renderText(String text){
		render(text, "text/plain;charset=UTF-8");
	}
	
	/**
	 * 渲染HTML代码到前台
	 * @param html
	 */
	public static void renderHtml(String html){
		log.debug("输出的text/html的内容为: " + html);
		render(html, "text/html;charset=UTF-8");
	}
	/**
	 * 设置content-type为text/xml
	 * @param xml
	 */
	public static void renderXML(String xml){
		render(xml, "text/xml;charset=UTF-8");
	}
	/**
	 * 统一渲染方法
	 * @param text
	 * @param contentType
	 */
	public static void render(String text,String contentType){
		// An IOException is logged and swallowed, so callers see no failure. The content type is
		// set before getWriter so that its charset applies to the writer.
		try {
			HttpServletResponse response = getResponse();
			response.setContentType(contentType);
			response.getWriter().write(text);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
	}
	public static int getIntParam(String param){
		int value = 0;
		try {
			// A missing parameter (NullPointerException) and non-numeric text both land in the
			// catch and yield 0. The value is trimmed first, so " 42" gives 42.
			value = Integer.parseInt(getRequest().getParameter(param).trim());
		} catch(Exception e) {
			log.debug(e);
		}
		return value;
	}
	
	public static boolean getBooleanParam(String param){
		// A missing parameter becomes "", which gives false; only "true", in any letter case,
		// gives true.
		return Boolean.valueOf(getStringParam(param));
	}
	
	/**
	 * Parses the same way as the static version but falls back to nDefaultVal; being non-static,
	 * it needs an ActionContext instance.
	 */
	protected int getIntParam(String param,int nDefaultVal){
		int value = nDefaultVal;
		try {
			value = Integer.parseInt(getRequest().getParameter(param).trim());
		} catch(Exception e) {
			log.debug(e);
		}
		return value;
	}
	
	public static long getLongParam(String param){
		long value = 0;
		try {
			// The value is not trimmed, so " 42" fails to parse and yields 0, as a missing or
			// non-numeric value does.
			value = Long.parseLong(getRequest().getParameter(param));
		} catch(Exception e) {
			log.debug(e);
		}
		return value;
	}
	
	public static String getStringParam(String param){
		String value = getRequest().getParameter(param);
		if(value == null) {
			value = "";
		}
		return value;
	}
	
	public static String getTrimStringParam(String param){
		String value = getRequest().getParameter(param);
		return value == null?"":value.trim();
	}
	/**
	 * 取字符型请求参数
	 * @param param: 参数名称
	 * @param defaultValue: 默认值＝null
	 * @return
	 */
	public static String getStringParam(String param,String defaultValue){
		String value = getRequest().getParameter(param);
		if(value == null) {
			value = defaultValue;
		}
		return value;
	}
	/**
	 * 根据名字获取cookie
	 * @param cookieName  name of cookie
	 * 
	 * @return Cookie object
	 */
	public static Cookie getCookieByName(String cookieName) {
		Cookie cookie = null;
		Cookie[] cookies = getRequest().getCookies();
		// array of interested cookies
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				// The name match ignores case and the first match wins. The result is null when
				// the request has no cookies or none of them match.
				if (cookies[i].getName().equalsIgnoreCase(cookieName)) {
					cookie = cookies[i];
					break;
				}
			}
		}
		return cookie;
	}
	public static void bindForm(String formKey,Object bean){
		// An existing BeanValidatorForm is stored as it is, and any other bean is wrapped in a new
		// one.
		if(bean instanceof BeanValidatorForm){
			getRequest().setAttribute(formKey, bean);
		}else{
			getRequest().setAttribute(formKey, new BeanValidatorForm(bean));
		}
	}
	
	public static void bindLazyForm(String formKey){
		getRequest().setAttribute(formKey, new LazyValidatorForm());
	}
	
	public static void bindFormToSession(String formKey,Object bean){
		// Always wraps, even a bean that is already a form, and getSession creates a session if
		// none exists.
		getRequest().getSession().setAttribute(formKey, new BeanValidatorForm(bean));
	}
	
	public static void promptAndRedirect(String prompt,String path){
		// Builds an alert followed by a location change to the context path plus path, leaving out
		// either statement when its argument is null or empty. For example, path "/list.do" under
		// context "/app" navigates to "/app/list.do".
		StringBuilder html = new StringBuilder("<script>");
		if(StringUtils.isNotEmpty(prompt)){
			html.append("alert('").append(prompt).append("');");
		}
		if(StringUtils.isNotEmpty(path)){
			html.append("window.location = '").append(getRequest().getContextPath()).append(path).append("';");
		}
		html.append("</script>");
		ActionContext.renderHtml(html.toString());
	}
	
	/**
	 * 提示信息确认后跳转前台某一位置
	 * @param msg 提示信息
	 * @param url 跳转地址
	 */
	public static void promptAndRedirectParent(String msg,String url){
		StringBuilder sb = new StringBuilder();
		// Unlike promptAndRedirect, the url is used without the context path, and it is the parent
		// window that navigates.
		sb.append("<script>alert('").
			append(msg).
			append("');parent.window.location.href='").
			append(url).
			append("'</script>");
		ActionContext.renderHtml(sb.toString());
	}
	
	public static void promptAndReloadParent(String msg,boolean closeCurrent){
		StringBuilder sb = new StringBuilder();
		// The opener reload is wrapped in try/catch, so a missing or closed opener does not stop
		// window.close from running.
		sb.append("<script>").
			append("alert('").
			append(msg).
			append("');try{window.opener.location.reload();}catch(e){}").
			append(closeCurrent?"window.close();":"").
		append("</script>");
		renderHtml(sb.toString());
	}
	public static void promptAndQuery(String msg,boolean closeCurrent){
		StringBuilder sb = new StringBuilder();
		// window.opener.query() is not guarded here, so the opener page must define a query
		// function.
		sb.append("<script>").
			append("alert('").
			append(msg).
			append("');window.opener.query();").
			append(closeCurrent?"window.close();":"").
		append("</script>");
		renderHtml(sb.toString());
	}
	
	
	public static void setRequestAttribute(String key,Object obj){
		getRequest().setAttribute(key, obj);
	}
	
	public static void setSessionAttribute(String key,Object obj){
		getRequest().getSession().setAttribute(key, obj);
	}
	
	public static Object getSessionAttribute(String key){
		return getRequest().getSession().getAttribute(key);
	}
	
	public static boolean validate(String validationKey,Object bean){
		return validate(validationKey, bean, 0);
	}
	
	public static boolean validate(String validationKey, Object bean, int page){
        // ------------------------------------------------------  Validation 
		HttpServletRequest request = getRequest(); 
		// The ServletContext is reached through the session, so this creates a session if the
		// request has none.
		ServletContext application = request.getSession().getServletContext();
		
		// Create ActionErrors to receive validation failures
		ActionErrors errors = new ActionErrors();

		// initialize validator
		Validator validator = Resources.initValidator(validationKey,
	                                                 bean,
	                                                 application,
	                                                 request, 
	                                                 errors,
	                                                 page);
		// A ValidatorException is logged and treated as a failed validation, the same as rule
		// errors.
		try {
			validator.validate();
		} catch (ValidatorException e) {
			log.error(e.getMessage(),e);
			return false;
		}
		
		if ((errors != null) && !errors.isEmpty()) {
			// Rule failures are stored under the request key Struts uses for ActionErrors, so
			// error tags on the next view can show them.
			request.setAttribute("org.apache.struts.action.ERROR", errors);
			return false;
		}else {
			if (log.isTraceEnabled()) {
				log.trace("  No errors detected, accepting input");
			}
		}
        // -------------------------------------------------------  Return

		return true;
	}
}
