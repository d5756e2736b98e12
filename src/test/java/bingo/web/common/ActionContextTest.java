/*
 * Tests ActionContext helpers and BaseAction view navigation on Spring mock request and response
 * objects. Each test binds them to ActionContext before it runs and releases them afterwards, so
 * the static calls see this test's objects.
 */
package bingo.web.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import bingo.web.action.BaseAction;

import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ActionContextTest {

	private final MockHttpServletRequest request = new MockHttpServletRequest();

	private final MockHttpServletResponse response = new MockHttpServletResponse();

	@Before
	public void bind() {
		ActionContext.init(request, response);
	}

	@After
	public void release() {
		ActionContext.destory();
	}

	@Test
	public void viewsAreMappedThroughViewMappingOrTakenAsTheyAre() throws Exception {
		BaseAction action = new BaseAction();
		Properties mapping = new Properties();
		mapping.setProperty("home", "/home.jsp");
		action.setViewMapping(mapping);
		// A key found in viewMapping resolves to its mapped path; the next call passes a path with
		// no mapping entry, and it is used unchanged.
		action.forwardToView("home");
		assertEquals("/home.jsp", response.getForwardedUrl());
		action.redirectToView("/other.jsp");
		assertEquals("/other.jsp", response.getRedirectedUrl());
	}

	@Test
	public void renderJSONSetsTheContentTypeAndBody() throws Exception {
		ActionContext.renderJSON("{\"a\":1}");
		assertEquals("text/x-json;charset=UTF-8", response.getContentType());
		assertEquals("{\"a\":1}", response.getContentAsString());
	}

	@Test
	public void parameterMapKeepsSingleValuesAsStringsAndRepeatedOnesAsArrays() {
		request.addParameter("one", "1");
		// Two values under one name make the map hold a String array instead of a single String.
		request.addParameter("many", "a", "b");
		Map<String, Object> map = ActionContext.getParameterMap();
		assertEquals("1", map.get("one"));
		assertArrayEquals(new String[] {"a", "b"}, (String[]) map.get("many"));
	}
}
