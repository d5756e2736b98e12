/*
 * Routes every GET and POST to a Spring bean method named by the request path, builds that
 * method's arguments from the request, and invokes it. doProcess takes the last path segment apart
 * into a bean id and a method name, and the bean must be a BaseAction. callService then finds the
 * method through the static methodCache, fills each parameter from its annotation or its type, and
 * calls it. Failures go to processException, which uses the optional exceptionHandler bean. init
 * must run first: it builds the Spring context that ContextServiceLocator serves, then starts the
 * plugins and picks up the handler.
 */
package bingo.web.mvc;

import bingo.common.annotation.Autowire;
import bingo.common.annotation.Param;
import bingo.common.annotation.ParamBean;
import bingo.common.annotation.ParamMap;
import bingo.common.utils.CacheabledParameterNameDiscover;
import bingo.web.action.BaseAction;
import bingo.web.common.ActionContext;
import bingo.web.common.ClassUtil;
import bingo.web.common.ValueBean;
import bingo.web.mvc.exception.IExceptionHandler;
import bingo.web.mvc.plugin.Plugin;
import bingo.web.mvc.plugin.PluginManager;
import bingo.web.mvc.plugin.SystemInitPlugin;

import bingosoft.jcf.service.impl.ContextServiceLocator;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 请求转发Servlet,负责转发所有请求
 */
public class RequestDispatherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(RequestDispatherServlet.class);
	
	/**
	 * Set in init only when a bean named "exceptionHandler" exists; when it stays null,
	 * processException rethrows instead of handling.
	 */
	private IExceptionHandler exceptionHandler;
	
	/**
	 * Static and shared by every instance of this servlet; the key is the target class name joined
	 * directly to the method name, with no separator, and the value is the single method of that
	 * name.
	 */
	private static Map<String,Method> methodCache=new ConcurrentHashMap<String,Method>();
	
	/**
	 * GET and POST are dispatched the same way through doProcess.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doProcess(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doProcess(req, resp);
	}

	/**
	 * Returns true whenever it returns normally, because each path that does not reach callService
	 * throws a RuntimeException instead.
	 */
	protected boolean doProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		boolean isProcessed = false;
		// 截取路径获取JcfAction信息
		String path = request.getServletPath();
		// 去除第一个'/'以及后面的扩展名
		path = path.substring(1, path.lastIndexOf('.'));
		// Example: servlet path "/app/userAction.save.do" is cut to "app/userAction.save" (leading
		// '/' and the last extension removed), so the last segment is "userAction.save".
		String[] requestURIInfo = path.split("/");
		final int length = requestURIInfo.length;
		// The last '.' separates bean id and method name, so "a.b.c" gives bean "a.b" and method
		// "c".
		String beanIdOrSmartActionName = requestURIInfo[length-1];
		if(beanIdOrSmartActionName.contains(".")){//如果包含'.'否则抛出异常
			int dotIndex=beanIdOrSmartActionName.lastIndexOf('.');
			String beanId=beanIdOrSmartActionName.substring(0,dotIndex);
			String methodName=beanIdOrSmartActionName.substring(dotIndex+1);
			// A bean that exists but is not a BaseAction is treated like a missing bean and ends
			// in the same exception below.
			Object smartAction=ContextServiceLocator.getInstance().containsBean(beanId)?ContextServiceLocator.getInstance().getBean(beanId):null;
			//如果存在该Action则调用该Action的指定方法，否则抛出异常
			if(smartAction instanceof BaseAction){
				//调用该方法
				try {
					isProcessed=true;
					ActionContext.init(request, response);
					// ActionContext is initialised before the call and destroyed in the finally
					// block, so the action (and callService1) can read the request and response
					// only during this call.
					callService(request,response,smartAction, methodName);
				}catch(Exception exception){
					log.warn(new StringBuilder()
							.append("call [").append(smartAction.getClass().getSimpleName())
							.append("] method [").append(methodName).append("] failed ...  ")
							.toString(), exception);
					//处理异常
					try {
						processException(request,response,exception);
					} catch (Exception se) {
						// If the handler itself fails, or no handler is configured and
						// processException throws its ServletException, the error leaves the
						// servlet as a RuntimeException.
						throw new RuntimeException("exeception happend while processing error ...",se);
					}
				}finally{
					ActionContext.destory();
				}	
			} else {
				//找不到Action对应的BEAN抛出异常
				throw new RuntimeException(new StringBuilder()
						.append("No bean with id [").append(beanId).append("] is found,please check")
						.toString());
			}
		} else {
			//找不到Action对应的方法[无'.' ]
			throw new RuntimeException(new StringBuilder()
					.append("beanIdOrSmartActionName [").append(beanIdOrSmartActionName).append("] not contains '.'")
					.toString());
		}
		return isProcessed;
	}

	/**
	 * 处理异常
	 * @throws IOException 
	 * @throws ServletException 
	 */
	protected void processException(HttpServletRequest request,HttpServletResponse response,Exception exception) throws ServletException, IOException {
		// Errors from callService arrive wrapped in RuntimeException, and for errors thrown by the
		// action itself a further InvocationTargetException wraps the original cause.
		if(exceptionHandler!=null){
			exceptionHandler.processException(request, response, exception);
		} else {
			log.warn("处理请求时出现异常",exception);
			throw new ServletException(exception);
		}
	}
	
	/**
	 * Returns the action method's result, and doProcess ignores it; every checked or unchecked
	 * failure, including a failure to resolve the method, is rethrown wrapped in a
	 * RuntimeException.
	 */
	private Object callService(HttpServletRequest request,
			HttpServletResponse response, 
			Object target, 
			String methodName){
		try {
			//查找方法
			String methodKey=new StringBuilder().append(target.getClass().getName()).append(methodName).toString();
			// The lock-free ConcurrentHashMap read covers the common case; the lock below is taken
			// only on a cache miss.
			Method method = methodCache.get(methodKey);
			if(method==null){//如果为空，则到本地查询
				List<Method> methods=ClassUtil.getMethods(target.getClass(), methodName);
				// Overloads are refused because the URL carries only a name, so a single method
				// must match.
				if(methods.size()>1){//如果存在多个同名方法
					throw new RuntimeException(new StringBuilder()
							.append("More than one method with name '")
							.append(methodName)
							.append("' is found,please check ...").toString());
				} else {
					method=methods.get(0);
					if(method!=null){
						//只在必要的地方才进行加锁
						//锁定缓存
						synchronized (methodCache) { 
							// Re-checked under the lock because another thread may have stored the
							// key between the first read and here; an equal method is accepted and
							// a different one is an error.
							if(methodCache.get(methodKey)==null){
								methodCache.put(methodKey, method);//加入缓存
							} else if(!method.equals(methodCache.get(methodKey))){
								throw new RuntimeException(
										new StringBuilder()
										.append(" method with name ").append(methodName)
										.append(" have registered, please check ...").toString());
							}
						}
					} 
				}
			}
			
			//准备方法参数
			Class<?>[] parameterTypes = method.getParameterTypes();
			List<Object> params = new ArrayList<Object>();
			if(parameterTypes.length > 0){
				String paramName = null;
				Annotation[][] annotationArray = method.getParameterAnnotations();
				// One argument is built per declared parameter, in order, so the args array lines
				// up with the method signature.
				for(int index=0;index<annotationArray.length;index++){
					Annotation[] annotations = annotationArray[index];
					Object paramValue = null;
					// The annotations are checked in declaration order; if a parameter has several
					// of the handled ones, the value set by the last one wins.
					for(Annotation annotation : annotations){
						if(annotation instanceof Param){
							paramName = ((Param)annotation).value();
							paramValue = ConvertUtils.convert(request.getParameter(paramName), parameterTypes[index]);
						}else if(annotation instanceof ParamBean){
							if(parameterTypes[index] == ValueBean.class){
								paramValue = new ValueBean(getParameterMap(request)); 
							}else{
								paramValue = parameterTypes[index].newInstance();
								populate(paramValue, request);
							}
						}else if(annotation instanceof ParamMap){
							paramValue = getParameterMap(request);
						}else if(annotation instanceof Autowire){
							paramValue = ContextServiceLocator.getInstance().getBean(((Autowire)annotation).value());
						}
					}
					// Parameters without a usable annotation value are filled by type: the servlet
					// request or response, or a request parameter looked up by the method's own
					// parameter name; any other type stays null.
					if(paramValue==null){
						if(parameterTypes[index] == HttpServletRequest.class){
							paramValue = request;
						}else if(parameterTypes[index] == HttpServletResponse.class){
							paramValue = response;
						}else if(parameterTypes[index] == String.class
								 || ClassUtil.isPrimitiveOrWrapper(parameterTypes[index])){
							try{
								// Any failure to discover the name or convert the value leaves the
								// argument null instead of aborting the call.
								paramName = CacheabledParameterNameDiscover.getMethodParameterNames(method)[index];
								paramValue = ConvertUtils.convert(request.getParameter(paramName), parameterTypes[index]);
							}catch(Throwable e){
								//parameter name not resolvable, leave the value null
							}
						}
					}
					params.add(paramValue);
				}
			}
			Object[] args = params.toArray();
			// before receives the same array later passed to invoke, so changes it makes to
			// elements reach the action method.
			if(target instanceof MethodBeforeAdvice){
				((MethodBeforeAdvice)target).before(method,args, target);
			}
			//调用方法
			return method.invoke(target, args);
		}catch(Throwable e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Same resolution and caching as callService, but the request and response come from
	 * ActionContext, so it must run while doProcess has that context initialised. The result is
	 * discarded, and each cache registration is logged.
	 */
	protected void callService1(Object target,
			String methodName) {
		try {
			String methodKey=new StringBuilder().append(target.getClass().getName()).append(methodName).toString();
			Method method = methodCache.get(methodKey);
			if(method==null){//如果为空，则到本地查询
				List<Method> methods=ClassUtil.getMethods(target.getClass(), methodName);
				if(methods.size()>1){//如果存在多个同名方法
					throw new RuntimeException(new StringBuilder()
							.append("More than one method with name '")
							.append(methodName)
							.append("' is found,please check ...").toString());
				} else {
					method=methods.get(0);
					if(method!=null){
						//只在必要的地方才进行加锁
						//锁定缓存
						synchronized (methodCache) { 
							log.error(new StringBuilder().append("register method ").append(methodKey).toString());
							if(methodCache.get(methodKey)==null){
								methodCache.put(methodKey, method);//加入缓存
							} else if(!method.equals(methodCache.get(methodKey))){
								throw new RuntimeException(
										new StringBuilder()
										.append(" method with name ").append(methodName)
										.append(" have registered, please check ...").toString());
							}
						}
					} 
				}
			}
			
			//准备方法参数
			Class<?>[] parameterTypes = method.getParameterTypes();
			List<Object> params = new ArrayList<Object>();
			if(parameterTypes.length > 0){
				HttpServletRequest request = ActionContext.getRequest();
				String paramName = null;
				Annotation[][] annotationArray = method.getParameterAnnotations();
				for(int index=0;index<annotationArray.length;index++){
					Annotation[] annotations = annotationArray[index];
					Object paramValue = null;
					for(Annotation annotation : annotations){
						if(annotation instanceof Param){
							paramName = ((Param)annotation).value();
							paramValue = ConvertUtils.convert(request.getParameter(paramName), parameterTypes[index]);
						}else if(annotation instanceof ParamBean){
							if(parameterTypes[index] == ValueBean.class){
								paramValue = new ValueBean(getParameterMap(request)); 
							}else{
								paramValue = parameterTypes[index].newInstance();
								populate(paramValue, request);
							}
						}else if(annotation instanceof ParamMap){
							paramValue = getParameterMap(request);
						}else if(annotation instanceof Autowire){
							paramValue = ContextServiceLocator.getInstance().getBean(((Autowire)annotation).value());
						}
					}
					if(paramValue==null){
						if(parameterTypes[index] == HttpServletRequest.class){
							paramValue = ActionContext.getRequest();
						}else if(parameterTypes[index] == HttpServletResponse.class){
							paramValue = ActionContext.getResponse();
						}else if(parameterTypes[index] == String.class
								 || ClassUtil.isPrimitiveOrWrapper(parameterTypes[index])){
							try{
								paramName = CacheabledParameterNameDiscover.getMethodParameterNames(method)[index];
								paramValue = ConvertUtils.convert(request.getParameter(paramName), parameterTypes[index]);
							}catch(Throwable e){
								//parameter name not resolvable, leave the value null
							}
						}
					}
					params.add(paramValue);
				}
			}
			Object[] args = params.toArray();
			if(target instanceof MethodBeforeAdvice){
				((MethodBeforeAdvice)target).before(method,args, target);
			}
			//调用方法
			method.invoke(target, args);
		}catch(Throwable e){
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Plugins are shut down in the same order they were started in init: the system plugin
		// first, then those listed by the "pluginManager" bean.
		SystemInitPlugin systemPlugin= new SystemInitPlugin();
		systemPlugin.destory(this);
		if (ContextServiceLocator.getInstance().containsBean("pluginManager")) {
			PluginManager manager = (PluginManager)ContextServiceLocator.getInstance()
					.getBean(PluginManager.class, "pluginManager");
			for(Plugin plugin : manager.getPlugins()){
				plugin.destory(this);
			}
		}
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// The Spring context must exist before the plugins and the handler lookup, because both
		// are fetched through ContextServiceLocator.
		initspring();
		SystemInitPlugin systemPlugin= new SystemInitPlugin();
		systemPlugin.init(this);
		if (ContextServiceLocator.getInstance().containsBean("pluginManager")) {
			PluginManager manager = (PluginManager)ContextServiceLocator.getInstance()
					.getBean(PluginManager.class, "pluginManager");
			for(Plugin plugin : manager.getPlugins()){
				plugin.init(this);
			}
		}
		if (ContextServiceLocator.getInstance().containsBean("exceptionHandler")) {
			exceptionHandler = (IExceptionHandler) ContextServiceLocator
					.getInstance().getBean(IExceptionHandler.class, "exceptionHandler");
		}
	}
	
	/**
	 * Loads the XML configuration named by the context init parameter "contextConfigLocation" and
	 * makes it the context behind ContextServiceLocator.
	 */
	private boolean initspring(){
		ClassPathXmlApplicationContext context = 
				new ClassPathXmlApplicationContext(getServletContext().getInitParameter("contextConfigLocation"));
		ContextServiceLocator.getInstance().setContext(context);
		log.info("ContextServiceLocator context = "
				+ ContextServiceLocator.getInstance().getContext());
		return true;
	}
	
	/**
	 * Merges three sources into one map, each later source overwriting earlier keys: request
	 * parameters, then request attributes, then name=value pairs parsed from the raw body.
	 */
	private Map<String, Object> getParameterMap(HttpServletRequest request) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		Enumeration<?> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String[] s = request.getParameterValues(name);
			if (s != null) {
				// Repeated parameters are kept as the String array, single ones as a plain String;
				// for example a=1&a=2 gives {"1","2"} and b=3 gives "3".
				if (s.length > 1) {
					paramMap.put(name, s);
				}else {
					paramMap.put(name, s[0]);
				}
			}
		}
		Enumeration attributeNames = request.getAttributeNames();
		while (attributeNames.hasMoreElements()) {
			String name = attributeNames.nextElement().toString();
			paramMap.put(name, request.getAttribute(name));
		}

		try {
			String charset = request.getCharacterEncoding();
			// The body is decoded, and the URL-encoded pairs are decoded, with the request
			// encoding, falling back to UTF-8.
			if(charset==null){
				charset="UTF-8";
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(request
					.getInputStream(), charset));
			CharArrayWriter data = new CharArrayWriter();
			char[] buf = new char[4 * 1024];
			int ret;
			while ((ret = in.read(buf, 0, buf.length)) != -1) {
				data.write(buf, 0, ret);
			}
			String content = data.toString().trim();
			if (content != null && content != "") {
				String[] paramPairs = content.split("&");
				for (String p : paramPairs) {
					String[] kv = p.split("=");
					// Pairs without a value are skipped, so a body "x=1&y=" adds only x.
					if (kv.length > 1) {
						paramMap.put(URLDecoder.decode(kv[0],charset), URLDecoder.decode(kv[1],charset));
					}
				}
			}
			
			data.close();
			in.close();

		} catch (Exception e) {
			// Read or decode errors are only printed, and the map built so far is still returned.
			e.printStackTrace();
		}
		return paramMap;
	}
	
	 /**
	  * Builds the map once and passes an empty list of already-visited class names into the
	  * recursive fill.
	  */
	 private void populate(Object bean, HttpServletRequest request) { 
		Map<String, Object> params = getParameterMap(request);
		List parsedObject = new ArrayList();
		try { 
			populate(bean, params, parsedObject);
		} catch (Exception e) { 
			throw new RuntimeException(e);
		} 
	}
	 
	/**
	 * Creates and attaches nested bean fields first, and then copies matching map keys onto the
	 * bean's properties through BeanUtils.
	 */
	private void populate(Object bean, Map<String, Object> params, List parsedObject) throws ServletException, IllegalAccessException, InstantiationException, InvocationTargetException, IllegalArgumentException, NoSuchMethodException { 
		//设定属性值 
		Field[] fields = bean.getClass().getDeclaredFields();
		if(fields!=null&&fields.length>0){
			for(Field field : fields){
				// A field is treated as a nested bean only when it is not a String, Date,
				// primitive or wrapper and has no registered converter; such a type needs a public
				// no-arg constructor.
				if(field.getType()!=String.class&&field.getType()!=Date.class
						&&!ClassUtil.isPrimitiveOrWrapper(field.getType())
						&&ConvertUtils.lookup(field.getType())==null){
					Object paramValue = field.getType().newInstance();
					//populate each nested type only once to avoid cycles
					if (!parsedObject.contains(paramValue.getClass().getName())) { 
						// The class name is recorded before recursing, so a type met again later
						// is still created and set, but its fields are not filled, which stops
						// cycles such as A holding B holding A.
						parsedObject.add(paramValue.getClass().getName());
						populate(paramValue, params, parsedObject);
					}	
					//调用方法设定属性值 
					invokeSetter(bean, field, paramValue); 
				} 
			} 
		}
		BeanUtils.populate(bean, params);
	} 

	/**
	 * Derives the JavaBean setter name from the field, e.g. field "address" gives "setAddress".
	 */
	private void invokeSetter(Object bean, Field field, Object paramValue) throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		String fieldName = field.getName();
		String methodName = new StringBuilder()
		.append("set").append(fieldName.substring(0,1).toUpperCase())
		.append(fieldName.substring(1)).toString();
		// The setter must accept the exact runtime class of the new value; when none is found, the
		// field is left unset without error.
		Method method = ClassUtil.getMethodByName(bean.getClass(), methodName, new Class[]{paramValue.getClass()});
		if(method!=null){
			method.invoke(bean, paramValue);
		}
	}
	
}
