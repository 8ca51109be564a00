package com.fenlerel;

/**
 * Holds one number that a callee fills in for its caller.
 */
public class ValueBox {
	/**
	 * Public and mutable so that one call can hand several numbers back.
	 */
	public long value;
}
