/*
 * Checks RecordCache lookups against records written straight into the same "records" preferences
 * file that the cache reads. Each lookup selects a key triple, asks the cache to update, and then
 * reads whether a record was found. Each test calls setKeyPair before its lookups, and the last
 * test shows that a stored record is seen only after another setKeyPair call.
 */
package com.fenlerel.msdict.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordCacheTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("records", Context.MODE_PRIVATE);
	private final RecordCache cache = new RecordCache(context, "records");
	/**
	 * today is taken from the cache, so the skeys written here line up with the cache's own day
	 * count.
	 */
	private final int today = cache.currentDay();

	private void store(String key, String text) {
		prefs.edit().putString(key, text).commit();
	}

	private boolean lookUp(int first, int second, int third) {
		cache.selectEntry((short) first, (short) second, (short) third);
		cache.updateFound();
		return cache.isFound();
	}

	@Test
	public void findsStoredRecord() {
		// Key "5.2" is first.second of the record, and its stored third of 7 is above the wanted
		// 3.
		store("5.2", "5,2,7,6," + today);
		cache.setKeyPair((short) 2, (short) 30);

		assertTrue(lookUp(5, 2, 3));
		assertEquals("5,2,7,6," + today, cache.getCurrentValue().text);
	}

	@Test
	public void refusesRecordsThatDoNotMatch() {
		store("2.1", "2,1,3,6," + today);
		store("3.1", "3,1,7,1," + today);
		// An skey of today - 1 fails RecordCache's check that a slot's day is not before today.
		store("4.1", "4,1,7,6," + (today - 1));
		// Only three numbers, so RecordCodec.decode returns false for it.
		store("5.1", "5,1,7");
		cache.setKeyPair((short) 2, (short) 30);

		assertFalse("nothing stored", lookUp(1, 1, 1));
		assertFalse("third below the wanted one", lookUp(2, 1, 4));
		assertFalse("no shared mask bit", lookUp(3, 1, 1));
		assertFalse("valid only until yesterday", lookUp(4, 1, 1));
		assertFalse("does not decode", lookUp(5, 1, 1));
	}

	@Test
	public void setKeyPairSeesRecordsStoredSinceSelection() {
		cache.setKeyPair((short) 2, (short) 30);
		assertFalse(lookUp(8, 1, 1));

		// This record is written after the first lookup and stays unseen until setKeyPair is
		// called again.
		store("8.1", "8,1,1,2," + today);
		assertFalse(lookUp(8, 1, 1));
		cache.setKeyPair((short) 2, (short) 30);
		assertTrue(lookUp(8, 1, 1));
	}
}
