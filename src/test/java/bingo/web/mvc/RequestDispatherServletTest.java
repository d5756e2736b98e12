/*
 * Runs requests end to end through WebApp, which starts the web.xml filter and servlets with
 * testContext.xml, for paths shaped as bean.method.do. It checks plugin lifecycle, binding of
 * parameters, form bodies and annotated arguments, converters, validation, error forwarding and
 * refusal of bad paths. Each test gets a fresh app, which is stopped afterwards.
 */
package bingo.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bingo.web.common.ValueBean;

import bingosoft.jcf.service.impl.ContextServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.struts.action.ActionErrors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RequestDispatherServletTest {

	private WebApp app;

	@Before
	public void start() throws Exception {
		app = new WebApp("testContext.xml");
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void startRunsThePluginsAndStopDestroysThem() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Plugins report their lifecycle on standard output, so the output is captured here and
		// restored in finally even when an assertion fails.
		System.setOut(new PrintStream(printed, true));
		try {
			WebApp own = new WebApp("applicationContext.xml");
			assertTrue(printed.toString().contains("SystemPlugin init"));
			own.stop();
			assertTrue(printed.toString().contains("SystemPlugin destory"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void sayHelloAnswers() throws Exception {
		MockHttpServletResponse response = app.get("/business.sayHello.do", "id", "7", "name", "Ann");
		assertEquals("Hello Baby , It Works !", response.getContentAsString());
	}

	@Test
	public void receiveBindsTheBean() throws Exception {
		// The memo comes back HTML-escaped, and the date is shown without its time part.
		assertEquals("Hello , Id = 42, CreateDate = 2026-12-01,Memo = &lt;b&gt;hi&lt;/b&gt;",
				app.get("/business.receive.do", "id", "42", "createDate", "2026-12-01", "memo", "<b>hi</b>").getContentAsString());
		MockHttpServletRequest form = app.request("POST", "/business.receive.do");
		form.setContent("id=42&createDate=2026-12-02+10%3A11%3A12&memo=x".getBytes("UTF-8"));
		assertEquals("Hello , Id = 42, CreateDate = 2026-12-02,Memo = x", app.send(form).getContentAsString());
		// Empty text leaves the id and the date null instead of failing conversion.
		assertEquals("Hello , Id = null, CreateDate = null,Memo = ",
				app.get("/business.receive.do", "id", "", "createDate", "", "memo", "").getContentAsString());
	}

	@Test
	public void failuresForwardToTheErrorPage() throws Exception {
		// Each path fails in a different way: a missing method, an overloaded name, forwardToView,
		// and a bean whose field type cannot be created.
		for (String path : new String[] {"/business.noSuchMethod.do", "/test.twice.do", "/business.forwardToView.do", "/test.run.do"}) {
			MockHttpServletRequest request = app.request("GET", path, "viewKey", "/WEB-INF/web.xml");
			assertEquals("/error.jsp", app.send(request).getForwardedUrl());
			assertTrue(request.getAttribute("global_exception_key") instanceof Exception);
		}
	}

	@Test
	public void unknownBeansNonActionBeansAndNamesWithoutDotAreRefused() throws Exception {
		// These paths end in exceptions instead of the error page: an unknown bean, a name with no
		// method part, and a bean that is not an action.
		for (String path : new String[] {"/nothing.sayHello.do", "/business.do", "/exceptionHandler.setExceptionPage.do"}) {
			try {
				app.get(path);
				fail(path);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void registeredConvertersGiveNullForEmptyOrUnreadableText() {
		// The registered converters turn empty or unparsable text into null instead of throwing.
		assertNull(ConvertUtils.convert("", Integer.class));
		assertNull(ConvertUtils.convert("no date", Date.class));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void parametersAreBoundByTheirAnnotationTypeOrName() throws Exception {
		MockHttpServletRequest request = app.request("POST", "/test.bind.do", "n", "3", "name", "Ann", "count", "5");
		request.setAttribute("attr", "a");
		request.setContent("body=b%26c%3Dd".getBytes("UTF-8"));
		MockHttpServletResponse response = app.send(request);
		Object[] args = ((TestAction) ContextServiceLocator.getInstance().getBean("test")).args;
		// Arguments follow bind's parameter order: Param converts by type, ParamMap merges
		// parameters, attributes and decoded body fields, ParamBean wraps the values, Autowire
		// fetches the bean, servlet objects pass through, and unannotated ones bind by name.
		assertEquals(3, args[0]);
		Map<String, Object> map = (Map<String, Object>) args[1];
		assertEquals("3", map.get("n"));
		assertEquals("a", map.get("attr"));
		assertEquals("b&c=d", map.get("body"));
		assertEquals(3, ((ValueBean) args[2]).getInt("n"));
		assertSame(ContextServiceLocator.getInstance().getBean("business"), args[3]);
		assertSame(request, args[4]);
		assertSame(response, args[5]);
		assertEquals("Ann", args[6]);
		assertEquals(5L, args[7]);
	}

	@Test
	public void beanFieldsWithARegisteredConverterAreConverted() throws Exception {
		app.get("/test.price.do", "price", "2.5");
		// Priced has a BigDecimal field, so this passes only if a converter for that type is
		// registered.
		assertEquals("2.5", ((TestAction.Priced) ((TestAction) ContextServiceLocator.getInstance().getBean("test")).args[0]).getPrice().toString());
	}

	@Test
	public void validateChecksTheBeanForm() throws Exception {
		assertEquals("true", app.get("/test.check.do", "memo", "x").getContentAsString());
		MockHttpServletRequest request = app.request("GET", "/test.check.do");
		// With no memo the form fails validation, and the errors are stored under Struts's
		// standard attribute.
		assertEquals("false", app.send(request).getContentAsString());
		assertTrue(((ActionErrors) request.getAttribute("org.apache.struts.action.ERROR")).get("memo").hasNext());
	}
}
