/*
 * Checks that ContextAwareMap throws IllegalArgumentException on a put before any marker is set,
 * and keeps values per marker: a key stored under one marker reads null under another and comes
 * back when switched back.
 */
package bingo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import bingo.web.AppContextMarker;

import org.junit.Test;

public class ContextAwareMapTest {

	@Test
	public void valuesAreKeptPerMarkedApplication() {
		try {
			ContextAwareMap.put("key", "unmarked");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		AppContextMarker.setCurrentContextMarker("one");
		ContextAwareMap.put("key", "first");
		AppContextMarker.setCurrentContextMarker("two");
		assertNull(ContextAwareMap.get("key"));
		AppContextMarker.setCurrentContextMarker("one");
		assertEquals("first", ContextAwareMap.get("key"));
	}
}
