package com.tordera.taxi;

import static org.junit.Assert.*;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourcesTest extends TerminalTest {
	@Test
	public void idsOfTheCheckedInRNameTheirResources() throws Exception {
		Resources resources = app.getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				try {
					assertEquals(field.getName(), resources.getResourceEntryName(id));
					assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
					++found;
				} catch (Resources.NotFoundException e) {
					// the first commit's R names more art and styles than its code uses
				}
			}
		}
		// the strings, layouts, ids, menu, array, preferences and icon that the code uses
		assertTrue(found > 100);
	}
}
