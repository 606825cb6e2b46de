package evnedor.commons.utils;

/**
 * Turns an element into the text used for it.
 */
public interface StringConverter<T> {

	String toString(T value);
}
