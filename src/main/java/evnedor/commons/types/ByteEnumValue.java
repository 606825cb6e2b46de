package evnedor.commons.types;

/**
 * An enum sent on the wire as one byte.
 */
public interface ByteEnumValue {

  byte getValue();
}
