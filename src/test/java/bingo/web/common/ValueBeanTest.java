/*
 * Checks ValueBean getters: a lowercase name falls back to its uppercase key, text converts to int
 * or date, and a missing key reads as an empty string through getString.
 */
package bingo.web.common;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ValueBeanTest {

	@Test
	public void gettersConvertTheValueAndTryTheUpperCaseName() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("COUNT", "12");
		values.put("day", "2026-12-01");
		ValueBean bean = new ValueBean(values);
		assertEquals(12, bean.getInt("count"));
		assertEquals("12", bean.getString("count"));
		assertEquals("", bean.getString("missing"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01"), bean.getDate("day"));
	}
}
