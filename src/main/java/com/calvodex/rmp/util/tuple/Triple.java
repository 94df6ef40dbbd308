/*
 * Holds three values fixed at construction; equals and hashCode both use all three through
 * Objects, so null components are allowed and equal triples always hash alike.
 */
package com.calvodex.rmp.util.tuple;

import java.util.Objects;

/**
 * An immutable group of three values; equal when all three are equal, so it can key a map.
 */
public class Triple<T, U, V> {

	private final T first;
	private final U second;
	private final V third;

	public Triple(T first, U second, V third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public T getFirst() {
		return first;
	}

	public U getSecond() {
		return second;
	}

	public V getThird() {
		return third;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		// The instanceof check ignores type arguments, so triples with equal components are equal
		// whatever their declared generic types.
		if(!(obj instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second) && Objects.equals(third, other.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
