package evnedor.commons.types;

/**
 * An enum sent on the wire as an int.
 */
public interface IntEnumValue {

  int getValue();
}
