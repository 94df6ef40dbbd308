/*
 * Holds an ordered list of three-value records in an ArrayList. Lookups work either by linear
 * equals scans or, after sorting on the first one, two or three values, by binary search with the
 * matching comparator. Each binarySearch method assumes the list was sorted on the same values, so
 * callers must sort with the matching method first.
 */
package com.calvodex.rmp.util.tuple;

import com.calvodex.rmp.util.IterableWithSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TripleList<T, U, V> {
	
	private final ArrayList<Triple<T, U, V>> arrayList;
	
	public TripleList() {
		arrayList = new ArrayList<>();
	}

	public TripleList(int initialCapacity) {
		arrayList = new ArrayList<>(initialCapacity);
	}
	
	public void ensureCapacity(int minCapacity) {
		arrayList.ensureCapacity(minCapacity);
	}
	
	public void add(T value1, U value2, V value3) {
		arrayList.add(new Triple<>(value1, value2, value3));
	}
	
	public void add(Triple<T, U, V> triple) {
		arrayList.add(triple);
	}
	
	public void addAll(TripleList<T, U, V> list) {
		for(int i = 0; i < list.size(); i++) {
			// Each record is copied into a new Triple, but the three values themselves are shared
			// with the source list.
			arrayList.add(new Triple<T, U, V>(list.get(i).getFirst(), list.get(i).getSecond(), list.get(i).getThird()));
		}
	}
	
	public Triple<T, U, V> get(int index) {
		return arrayList.get(index);
	}
	
	public ArrayList<T> getFirstsList() {
		ArrayList<T> temp = new ArrayList<>();
		for(Triple<T, U, V> triple : arrayList) { 
    	    temp.add(triple.getFirst());
    	}
		return temp;
	}
	
	public IterableWithSize<T> getFirstsIterableWithSize() {
		// A live view by index over the backing list whose size is fixed when it is created, so
		// removing records afterwards makes next throw IndexOutOfBoundsException.
		return new IterableWithSize<T>(new Iterator<T>() {

			int index = 0;
			final int size = size();
			
			@Override
			public boolean hasNext() {
				return index < size;
			}

			@Override
			public T next() {
				return arrayList.get(index++).getFirst();
			}
			
		}, size());
	}
	
	public int indexOf(T value1) {
		for(int i = 0; i < arrayList.size(); i++) {
			// Calls equals on the stored value, so a null argument matches nothing rather than
			// failing.
			if(arrayList.get(i).getFirst().equals(value1)) {
				return i;
			}
		}
		return -1;
	}
	
	public int indexOf(T value1, U value2) {
		for(int i = 0; i < arrayList.size(); i++) {
			if(arrayList.get(i).getFirst().equals(value1) && 
			   arrayList.get(i).getSecond().equals(value2)) {
				return i;
			}
		}
		return -1;
	}
	
	public int indexOf(T value1, U value2, V value3) {
		for(int i = 0; i < arrayList.size(); i++) {
			if(arrayList.get(i).getFirst().equals(value1) && 
			   arrayList.get(i).getSecond().equals(value2) &&
			   arrayList.get(i).getThird().equals(value3)) {
				return i;
			}
		}
		return -1;
	}
	
	public int indexOf(Triple<T, U, V> triple) {
		return indexOf(triple.getFirst(), triple.getSecond(), triple.getThird());
	}

	public int size() {
		return arrayList.size();
	}
	
	public Triple<T, U, V> remove(int index) {
		return arrayList.remove(index);
	}
	
	public void remove(ArrayList<Integer> indices) {
		// Sorts the caller's list in place. Example: [5, 1, 3] becomes [1, 3, 5], removing
		// positions 1, 2 and 3 of the shrinking list, which are the original 1, 3 and 5.
		indices.sort(Integer::compareTo);
		//Each removal shifts the later elements one position left
		int counter = 0;
		for(int index : indices) {
			arrayList.remove(index - (counter++));
		}
	}
	
	public void clear() {
		arrayList.clear();
	}

	private Comparator<Triple<T, U, V>> getComparatorBasedOnFirst() {
		// Raw Comparable casts: the values must be comparable with each other, or sorting and
		// searching throw ClassCastException.
		return (x, y) -> ((Comparable) x.getFirst()).compareTo(y.getFirst());
	}

	private Comparator<Triple<T, U, V>> getComparatorBasedOnFirstAndSecond() {
		return getComparatorBasedOnFirst().thenComparing((x, y) -> ((Comparable) x.getSecond()).compareTo(y.getSecond()));
	}

	private Comparator<Triple<T, U, V>> getComparatorBasedOnFirstSecondAndThird() {
		return getComparatorBasedOnFirstAndSecond().thenComparing((x, y) -> ((Comparable) x.getThird()).compareTo(y.getThird()));
	}	
	
	public void sortBasedOnFirst() {
		arrayList.sort(getComparatorBasedOnFirst());
	}
	
	public void sortBasedOnFirstAndSecond() {
		arrayList.sort(getComparatorBasedOnFirstAndSecond());
	}
	
	public void sortBasedOnFirstSecondAndThird() {
		arrayList.sort(getComparatorBasedOnFirstSecondAndThird());
	}

	public int binarySearchBasedOnFirst(T value1) {
		// The probe's other fields stay null because this comparator only reads the first value.
		// As with Collections.binarySearch, an absent value gives -(insertion point) - 1, e.g. -1
		// for a value below all others.
		return Collections.binarySearch(arrayList, new Triple<T, U, V>(value1, null, null), getComparatorBasedOnFirst());
	}
	
	public int binarySearchBasedOnFirstAndSecond(T value1, U value2) {
		return Collections.binarySearch(arrayList, new Triple<T, U, V>(value1, value2, null), getComparatorBasedOnFirstAndSecond());
	}
	
	public int binarySearchBasedOnFirstSecondAndThird(T value1, U value2, V value3) {
		return Collections.binarySearch(arrayList, new Triple<T, U, V>(value1, value2, value3), getComparatorBasedOnFirstSecondAndThird());
	}
	
	public int binarySearchBasedOnFirstSecondAndThird(Triple<T, U, V> triple) {
		return Collections.binarySearch(arrayList, triple, getComparatorBasedOnFirstSecondAndThird());
	}
	
	@Override
	public String toString() {
		return "{" + arrayList.toString() + "}";
	}
}
