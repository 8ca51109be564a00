/*
 * Caches decoded records per key triple of shorts, each slot stamped with the day it was last
 * loaded, and leaves loading, refresh and validity rules to subclasses. Callers set the key pair
 * with setKeyPair, then pick a triple with selectEntry, which loads new or stale slots through
 * loadEntry. They then call updateFound and read isFound or getCurrentValue. setKeyPair,
 * selectEntry, updateFound, isFound and getCurrentValue all lock on the instance.
 */
package com.fenlerel.msdict.storage;

import com.fenlerel.ValueBox;

import java.util.Vector;

public abstract class TimedCache {
	static class Slot {
		public Slot() {
			value = new RecordCodec.Record();
		}
		
		short firstKey;
		short secondKey;
		short thirdKey;
		int day;
		RecordCodec.Record value;
	}
	
	/**
	 * primaryKey is a bit mask tested against each decoded record's pkey; secondaryKey is the
	 * allowed slot age in days.
	 */
	short primaryKey;
	short secondaryKey;
	/**
	 * Day number captured by setKeyPair; selectEntry compares slots against it without updating
	 * it.
	 */
	int today;
	Vector<Slot> entries;
	short keyFirst;
	short keySecond;
	short keyThird;
	boolean found;
	/**
	 * Packed triples of extra slots that updateFound also checks; only the first slotCount are
	 * read.
	 */
	short recentSlots[];
	int slotDay;
	int slotCount;
	
	abstract void refresh();
	abstract void loadEntry();
	abstract boolean isSlotValid(int slotDay);
	abstract public String getCacheName();
	
	public void setKeyPair(short pKey, short sKey) {
		synchronized(this) {
			primaryKey = pKey;
			secondaryKey = sKey;
			today = currentDay();
			refresh();
		}
	}
	
	public void selectEntry(
			short first,
			short second,
			short third) {
	
		synchronized(this) {
			keyFirst = first;
			keySecond = second;
			keyThird = third;
			found = false;
			boolean loadValue = false;
			
			int id = findEntry(first, second, third);
			
			if(id == -1) {
				id = addEntry(first, second, third);
				loadValue = true;
			}
			
			Slot slot = entries.elementAt(id);
			
			getCacheName();
			
			// the slot is outdated when its day is outside [today - secondaryKey, today]
			if(today < slot.day || slot.day + secondaryKey < today) {
				// With today 100 and secondaryKey 7, a slot from day 92 is reloaded (92 + 7 < 100)
				// while one from day 93 is kept.
				slot.day = today;
				loadEntry();
			}
			
			// A new slot is loaded here; if it was also outdated, loadEntry has already run once
			// for it.
			if(loadValue) {
				loadEntry();
			}
			
			slotDay = slot.day;
			recentSlots = new short[17];
			slotCount = 0;
		}
	}
	
	/**
	 * Linear scan returning the first matching index, or -1 when none matches or no slot exists
	 * yet.
	 */
	int findEntry(
			short first,
			short second,
			short third) {
		
		if(entries == null)
			return -1;
		
		int size = entries.size();
		
		for (int a = 0; a < size; a++) {
			if (entries.elementAt(a) == null) {
				continue;
			}
			
			Slot slot = entries.elementAt(a);
	
			if (slot.firstKey == first &&
					slot.secondKey == second &&
					slot.thirdKey == third)
				return a;
		}	
		
		return -1;
	}
	
	/**
	 * Appends without checking for duplicates, so callers search first; the slot is stamped with
	 * currentDay(), not today.
	 */
	int addEntry(
			short first,
			short second,
			short third) {
	
		Slot slot = new Slot();
		slot.firstKey = first;
		slot.secondKey = second;
		slot.thirdKey = third;
		slot.day = currentDay();
		if (entries == null) {
			entries = new Vector<Slot>(3, 3);
		}
		entries.addElement(slot);
		
		return entries.size() - 1;
	}

	public void updateFound() {
		synchronized(this) {
			RecordCodec.Record val = null;
			
			ValueBox first = new ValueBox();
			ValueBox second = new ValueBox();
			ValueBox third = new ValueBox();
			ValueBox pkey = new ValueBox(); 
			ValueBox skey = new ValueBox();
			
			int slotid = findEntry(keyFirst, keySecond, keyThird);
			if (slotid != -1) {
				val = entries.elementAt(slotid).value;
				
				// Accepts the record when decoded first and second equal the selection, third is
				// at least keyThird, pkey shares a bit with primaryKey (4 and 6 share bit 4) and
				// the subclass accepts skey.
				if(RecordCodec.decode(val, first, second, third, pkey, skey) &&
						keyFirst == first.value &&
						keySecond == second.value &&
						keyThird <= third.value &&
						(primaryKey & pkey.value) != 0 &&
						isSlotValid((int)skey.value)) {
					found = true;
					return;
				}
			}
			
			for (int a = 0; a < slotCount; a++) {
				// packed as first (bits 0-7), third (bits 8-11), second (bits 12-15)
				int entry = recentSlots[a];
				// 0x2305 unpacks to first 5, third 3, second 2.
				int lFirst = entry & 0xFF;
				int lThird = (entry >> 8) & 0xF;
				int lSecond = (entry >> 12) & 0xF;				
				slotid = findEntry((short)lFirst, (short)lSecond, (short)lThird);
				
				if (slotid != -1) {
					val = entries.elementAt(slotid).value;
					if(RecordCodec.decode(val, first, second, third, pkey, skey) &&
							lFirst == first.value &&
							lSecond == second.value &&
							lThird <= third.value &&
							(primaryKey & pkey.value) != 0 &&
							isSlotValid((int)skey.value)) {
						found = true;
						break;
					}
				}
			}
		}
	}
	
	public boolean isFound() {
		synchronized(this) {
			return found;
		}
	}

	public RecordCodec.Record getCurrentValue() {
		synchronized(this) {
			int id = findEntry(keyFirst, keySecond, keyThird);
			if (id >= 0) {
				return entries.elementAt(id).value;
			}
		}
		
		return null;
	}

	/**
	 * Whole days since the epoch in UTC; 172800000 ms gives day 2.
	 */
	int currentDay() {
		return (int) (System.currentTimeMillis() / (24 * 3600 * 1000));
	}
	
}
