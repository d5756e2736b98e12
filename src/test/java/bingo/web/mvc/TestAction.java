/*
 * Action bean whose methods exist only to be reached by request paths in the dispatcher tests:
 * bind covers each kind of argument, twice is overloaded, price and run take beans that convert or
 * fail, and check reports validation.
 */
package bingo.web.mvc;

import bingo.action.Bean;
import bingo.common.annotation.Autowire;
import bingo.common.annotation.Param;
import bingo.common.annotation.ParamBean;
import bingo.common.annotation.ParamMap;
import bingo.web.action.BaseAction;
import bingo.web.common.ActionContext;
import bingo.web.common.ValueBean;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.aop.MethodBeforeAdvice;

/**
 * Test action, registered as "test" by testContext.xml; as a MethodBeforeAdvice it keeps the arguments of its last call.
 */
public class TestAction extends BaseAction implements MethodBeforeAdvice {

	Object[] args;

	public void before(Method method, Object[] args, Object target) {
		// Only the last call is kept, so tests read it right after a single request.
		this.args = args;
	}

	/**
	 * The unannotated String and long are bound by parameter name, and the long arrives as a Long.
	 */
	public void bind(@Param("n") Integer n, @ParamMap Map<String, Object> map, @ParamBean ValueBean values,
			@Autowire("business") Object business, HttpServletRequest request, HttpServletResponse response,
			String name, long count) {
	}

	public void twice() {
	}

	public void twice(String s) {
	}

	public void price(@ParamBean Priced priced) {
	}

	public void run(@ParamBean Job job) {
	}

	public static class Priced {
		private BigDecimal price;

		public BigDecimal getPrice() {
			return price;
		}

		public void setPrice(BigDecimal price) {
			this.price = price;
		}
	}

	/** A bean whose field type cannot be created, so binding it fails. */
	public static class Job {
		Runnable task;
	}

	public void check(@ParamBean Bean bean) {
		// Renders the validation result as text so a test can read true or false from the response
		// body.
		ActionContext.renderText(String.valueOf(ActionContext.validate("bean", bean)));
	}
}
