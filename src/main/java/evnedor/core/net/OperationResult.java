/*
 * Outcome codes sent on the wire as their ordinal byte; get maps a byte back, returning null when
 * none matches.
 */
package evnedor.core.net;

public enum OperationResult {

	SUCCESS,
	ERROR,
	PERMANENT_ERROR,
    WARNING;

	public byte getValue() {
		return (byte)ordinal();
	}
	
	public static OperationResult get(byte value) {
		
		for (OperationResult result : values()) {
			if (value == result.getValue()) return result;
		}
		
		return null;
	}
	
}
