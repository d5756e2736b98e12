package bingo.web.mvc.exception;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 异常处理控制
 */
public interface IExceptionHandler {

	/**
	 * 处理异常
	 */
	void processException(HttpServletRequest request,
			HttpServletResponse response, Exception exception)
			throws ServletException, IOException;

	/**
	 * 保存异常
	 */
	void saveException(HttpServletRequest request,
			HttpServletResponse response, Exception exception);

	/**
	 * 获取异常页
	 */
	String getExceptionPage(HttpServletRequest request,
			HttpServletResponse response, Exception exception);

}
