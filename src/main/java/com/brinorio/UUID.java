/*
 * Wraps java.util.UUID so an id can move between a random value, its 36-character text and 16
 * big-endian bytes; from(byte[]) and getBytes undo each other, and equality and hashing follow the
 * wrapped value.
 */
package com.brinorio;

/**
 * A 128-bit object id, written as the usual 8-4-4-4-12 hex text.
 */
public final class UUID {
	private final java.util.UUID value;

	private UUID(java.util.UUID value) {
		this.value = value;
	}

	public static UUID create() {
		return new UUID(java.util.UUID.randomUUID());
	}

	/**
	 * Bytes 0 to 7 build the high long and 8 to 15 the low one, first byte most significant, so
	 * the array needs at least 16 bytes.
	 */
	public static UUID from(byte[] bytes) {
		long most = 0;
		long least = 0;
		for (int i = 0; i < 8; i++) {
			most = (most << 8) | (bytes[i] & 0xff);
			least = (least << 8) | (bytes[i + 8] & 0xff);
		}
		return new UUID(new java.util.UUID(most, least));
	}

	/**
	 * Null for a null or malformed text.
	 */
	public static UUID from(String text) {
		// Only the full 36-character form reaches the parser; any other length returns null at
		// once.
		if (text == null || text.length() != 36) {
			return null;
		}
		try {
			return new UUID(java.util.UUID.fromString(text));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public byte[] getBytes() {
		byte[] bytes = new byte[16];
		long most = value.getMostSignificantBits();
		long least = value.getLeastSignificantBits();
		// Each half is filled from its last byte backwards: the cast keeps the low 8 bits, then an
		// unsigned shift brings up the next, so bytes[0] is the top byte of the high long.
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) most;
			bytes[i + 8] = (byte) least;
			most >>>= 8;
			least >>>= 8;
		}
		return bytes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UUID && value.equals(((UUID) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
