/*
 * Handles an exception thrown while serving a request: processException logs it, stores it on the
 * request through saveException, picks a target with getExceptionPage and forwards there. Both
 * helper steps are public and can be overridden one at a time, changing where the exception is
 * kept or which page is chosen without touching the sequence.
 */
package bingo.web.mvc.exception;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 异常控制模块,自定义异常控制容器
 */
public class ExceptionHandler implements IExceptionHandler {

	private static final Log log = LogFactory.getLog(ExceptionHandler.class);

	/**
	 * 出现异常时转向的页面
	 */
	private String exceptionPage;

	public String getExceptionPage() {
		return exceptionPage;
	}

	public void setExceptionPage(String exceptionPage) {
		this.exceptionPage = exceptionPage;
	}

	public void processException(HttpServletRequest request,
			HttpServletResponse response, Exception exception)
			throws ServletException, IOException {
		log.error("响应Http请求时出现错误", exception);
		// Stored before forwarding so the error page can read the exception from the request under
		// "global_exception_key".
		this.saveException(request, response, exception);
		String errorPage = getExceptionPage(request, response, exception);
		request.getRequestDispatcher(errorPage).forward(request, response);
	}

	public String getExceptionPage(HttpServletRequest request,
			HttpServletResponse response, Exception exception) {
		// Ignores all three arguments and returns the single page set through setExceptionPage.
		return this.exceptionPage;
	}

	public void saveException(HttpServletRequest request,
			HttpServletResponse response, Exception exception) {
		request.setAttribute("global_exception_key", exception);
	}
}
