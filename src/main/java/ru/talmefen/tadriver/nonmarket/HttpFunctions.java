/*
 * Static helpers shared by the HTTP threads: hex digests, reading a whole response body, and
 * building URL-encoded form bodies. getQuery produces the body that GetSMSCodeThread and
 * HttpRequest write to their connections, and convertStreamToString reads their replies.
 */
package ru.talmefen.tadriver.nonmarket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

class HttpFunctions {
    /**
     * The digest of the UTF-8 text in lower-case hex, e.g. getHash("MD5", "") gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    static String getHash(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // OR-ing with 0x100 forces three hex digits and the first one is dropped, so each
                // byte gives exactly two: 0x0a becomes "10a", then "0a".
                hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked exception, so callers need no try
            // block.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads the stream to its end as UTF-8.
     */
    static String convertStreamToString(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        // The Reader decodes characters across buffer boundaries, so a multi-byte character split
        // between reads comes out whole.
        while ((read = reader.read(buffer)) != -1) {
            result.append(buffer, 0, read);
        }
        return result.toString();
    }

    /**
     * The form body "name=value&..." with names and values URL-encoded.
     */
    static String getQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // "&" goes before every pair except the first, and an empty map gives an empty string.
            // URLEncoder uses form encoding, so a space becomes "+".
            if (result.length() > 0) result.append("&");
            result.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
