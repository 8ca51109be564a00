/*
 * Checks RecordCodec.decode on one good record and on three bad ones: null text, four fields, and
 * a field that is not a number.
 */
package com.fenlerel.msdict.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.ValueBox;

import org.junit.Test;

public class RecordCodecTest {
	private static boolean decode(String text, ValueBox... boxes) {
		RecordCodec.Record record = new RecordCodec.Record();
		record.text = text;
		// decode reads exactly five boxes, so each caller passes an array of five, and a shorter
		// array throws.
		return RecordCodec.decode(record, boxes[0], boxes[1], boxes[2], boxes[3], boxes[4]);
	}

	private static ValueBox[] boxes() {
		return new ValueBox[] {new ValueBox(), new ValueBox(), new ValueBox(), new ValueBox(), new ValueBox()};
	}

	@Test
	public void decodesFiveNumbersAndRefusesBadRecords() {
		ValueBox got[] = boxes();
		// The negative fourth field shows that Long.parseLong accepts a sign.
		assertTrue(decode("5,2,3,-4,20000", got));
		long want[] = {5, 2, 3, -4, 20000};
		for(int a = 0; a < want.length; a++)
			assertEquals(want[a], got[a].value);

		assertFalse(decode(null, boxes()));
		assertFalse(decode("5,2,3,4", boxes()));
		assertFalse(decode("5,2,x,4,5", boxes()));
	}
}
