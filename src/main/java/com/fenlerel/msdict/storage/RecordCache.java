package com.fenlerel.msdict.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps its records in the SharedPreferences file named by getCacheName(), each as the text that
 * RecordCodec.decode reads, under the key first + "." + second. A record's skey is the last day
 * on which it is valid.
 */
public class RecordCache extends TimedCache {
	private final String name;
	private final SharedPreferences prefs;

	public RecordCache(Context context, String name) {
		this.name = name;
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Override
	public String getCacheName() {
		return name;
	}

	/**
	 * Puts the stored text into the slot's record, or no text when none is stored, and stamps the
	 * slot with today.
	 */
	private void loadSlot(Slot slot) {
		// A missing key gives null text, which RecordCodec.decode refuses.
		slot.value.text = prefs.getString(slot.firstKey + "." + slot.secondKey, null);
		slot.day = today;
	}

	@Override
	void loadEntry() {
		loadSlot(entries.elementAt(findEntry(keyFirst, keySecond, keyThird)));
	}

	@Override
	void refresh() {
		// With no entries yet, there is nothing to reload.
		if(entries == null)
			return;

		for(Slot slot : entries) {
			loadSlot(slot);
		}
	}

	@Override
	boolean isSlotValid(int slotDay) {
		// A record stays valid through its last day, so a day equal to today still passes.
		return slotDay >= today;
	}
}
