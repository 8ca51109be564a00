package com.fenlerel.msdict.storage;

import com.fenlerel.ValueBox;

/**
 * Reads the records that TimedCache holds: five comma-separated whole numbers, in the order
 * first, second, third, pkey, skey.
 */
public class RecordCodec {
	public static class Record {
		public String text;
	}

	/**
	 * Returns false when the record holds no text or not five whole numbers.
	 */
	static boolean decode(Record record,
			ValueBox first,
			ValueBox second,
			ValueBox third,
			ValueBox pkey,
			ValueBox skey) {

		if(record.text == null)
			return false;

		// The -1 limit keeps trailing empty fields, so "1,2,3,4," counts five parts and is refused
		// only when parsing.
		String parts[] = record.text.split(",", -1);
		ValueBox boxes[] = {first, second, third, pkey, skey};

		if(parts.length != boxes.length)
			return false;

		try {
			// A failure part way through leaves the earlier boxes already overwritten.
			for(int a = 0; a < boxes.length; a++)
				boxes[a].value = Long.parseLong(parts[a]);
		} catch(NumberFormatException e) {
			return false;
		}

		return true;
	}
}
