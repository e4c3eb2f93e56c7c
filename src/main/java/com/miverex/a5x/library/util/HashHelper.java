package com.miverex.a5x.library.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for hashing data
 */
public class HashHelper {

	/**
	 * @return The SHA-256 digest of the given bytes
	 */
	public static byte[] calculateHash(byte[] data) throws NoSuchAlgorithmException {
		// Each call gets its own MessageDigest, so concurrent calls share no state. Every Java
		// platform must provide SHA-256.
		return MessageDigest.getInstance("SHA-256").digest(data);
	}
}
