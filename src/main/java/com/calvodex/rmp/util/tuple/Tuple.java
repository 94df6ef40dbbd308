package com.calvodex.rmp.util.tuple;

import java.util.Objects;

/**
 * An immutable pair of values; equal when both values are equal, so it can key a map or fill a set.
 */
public class Tuple<T, U> {

	private final T first;
	private final U second;

	public Tuple(T first, U second) {
		this.first = first;
		this.second = second;
	}

	public T getFirst() {
		return first;
	}

	public U getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		// Type arguments are not checked, so only the values decide equality. Null values compare
		// equal to null.
		if(!(obj instanceof Tuple)) {
			return false;
		}
		Tuple<?, ?> other = (Tuple<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		// Matches equals. A value that changes while the tuple is in a set or map key breaks the
		// lookup.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
