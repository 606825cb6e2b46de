/*
 * Equality test between a value of type T and one of type V.
 */
package evnedor.commons.utils;

public interface ValueComparator<T, V> {
	boolean equals(T o1, V o2);
}
