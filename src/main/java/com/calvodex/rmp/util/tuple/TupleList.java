/*
 * Keeps an ordered list of value pairs in an ArrayList, searchable by linear equals scans or, once
 * sorted on the first or both values, by binary search with the matching comparator. A binary
 * search only gives meaningful results after sorting on the same values.
 */
package com.calvodex.rmp.util.tuple;

import com.calvodex.rmp.util.IterableWithSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TupleList<T, U> {

	private final ArrayList<Tuple<T, U>> arrayList;
	
	public TupleList() {
		arrayList = new ArrayList<>();
	}

	public TupleList(int initialCapacity) {
		arrayList = new ArrayList<>(initialCapacity);
	}
	
	public void ensureCapacity(int minCapacity) {
		arrayList.ensureCapacity(minCapacity);
	}
	
	public void add(T value1, U value2) {
		arrayList.add(new Tuple<>(value1, value2));
	}
	
	public void add(Tuple<T, U> tuple) {
		arrayList.add(tuple);
	}

	public void addAll(TupleList<T, U> list) {
		for(int i = 0; i < list.size(); i++) {
			// A new Tuple is made for each record, but its values are shared with the source.
			arrayList.add(new Tuple<T, U>(list.get(i).getFirst(), list.get(i).getSecond()));
		}
	}
	
	public Tuple<T, U> get(int index) {
		return arrayList.get(index);
	}
	
	public ArrayList<T> getFirstsList() {
		ArrayList<T> temp = new ArrayList<>();
		for(Tuple<T, U> tuple : arrayList) { 
    	    temp.add(tuple.getFirst());
    	}
		return temp;
	}

	public IterableWithSize<T> getFirstsIterableWithSize() {
		return new IterableWithSize<T>(new Iterator<T>() {

			int index = 0;
			// Taken once when the iterator is made, so later changes to the list's length are not
			// reflected.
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
	
	public int indexOf(Tuple<T, U> tuple) {
		return indexOf(tuple.getFirst(), tuple.getSecond());
	}
	
	public int size() {
		return arrayList.size();
	}
	
	public Tuple<T, U> remove(int index) {
		return arrayList.remove(index);
	}
	
	public void remove(ArrayList<Integer> indices) {
		// Sorts the caller's list in place, so its order changes.
		indices.sort(Integer::compareTo);
		//Each removal shifts the later elements one position left
		int counter = 0;
		for(int index : indices) {
			// counter is the number of removals so far: indices [4, 0] sort to [0, 4], removing
			// position 0 and then 3, which is the original 4.
			arrayList.remove(index-(counter++));
		}
	}
	
	public void clear() {
		arrayList.clear();
	}
	
	private Comparator<Tuple<T, U>> getComparatorBasedOnFirst() {
		// Casts to raw Comparable, so first values must be mutually comparable or sorting and
		// searching throw ClassCastException.
		return (x, y) -> ((Comparable) x.getFirst()).compareTo(y.getFirst());
	}

	private Comparator<Tuple<T, U>> getComparatorBasedOnFirstAndSecond() {
		return getComparatorBasedOnFirst().thenComparing((x, y) -> ((Comparable) x.getSecond()).compareTo(y.getSecond()));
	}
	
	public void sortBasedOnFirst() {
		arrayList.sort(getComparatorBasedOnFirst());
	}
	
	public void sortBasedOnFirstAndSecond() {
		arrayList.sort(getComparatorBasedOnFirstAndSecond());
	}

	public int binarySearchBasedOnFirst(T value1) {
		// The null second value is never compared, since this comparator only reads the first.
		return Collections.binarySearch(arrayList, new Tuple<T, U>(value1, null), getComparatorBasedOnFirst());
	}
	
	public int binarySearchBasedOnFirstAndSecond(T value1, U value2) {
		// Returns the index if found, else -(insertion point) - 1, e.g. -3 when the pair belongs
		// before index 2.
		return Collections.binarySearch(arrayList, new Tuple<T, U>(value1, value2), getComparatorBasedOnFirstAndSecond());
	}
	
	public int binarySearchBasedOnFirstAndSecond(Tuple<T, U> tuple) {
		return Collections.binarySearch(arrayList, tuple, getComparatorBasedOnFirstAndSecond());
	}
	
	@Override
	public String toString() {
		return "{" + arrayList.toString() + "}";
	}
}
