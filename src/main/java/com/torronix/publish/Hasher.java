/*
 * Computes the lowercase hex SHA-256 digest of a stream's remaining bytes, read fully into memory;
 * a missing SHA-256 provider becomes IllegalStateException.
 */
package com.torronix.publish;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

class Hasher {

    static String hash(InputStream input) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input.readAllBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
