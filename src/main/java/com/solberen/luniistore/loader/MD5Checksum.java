/*
 * Computes the lowercase hex MD5 digest of a file by streaming it through a MessageDigest in 8 KB
 * chunks, and returns null when the file does not exist.
 */
package com.solberen.luniistore.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {

    private static final int DATA_SIZE = 8192;

    public static String getChecksum(File file) throws Exception {

        if (file.exists()) {
            try (InputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[DATA_SIZE];
                MessageDigest complete = MessageDigest.getInstance("MD5");
                int numRead;
                do {
                    numRead = fis.read(buffer);
                    // A read can return 0 bytes without reaching the end, so only positive counts
                    // feed the digest; the loop stops on -1.
                    if (numRead > 0) {
                        complete.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);
                byte[] bytes = complete.digest();
                String result = "";
                for (int i = 0; i < bytes.length; i++) {
                    // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded
                    // pair, e.g. byte 0x0a gives 266, "10a", then "0a".
                    result += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
                }
                return result;
            }
        } else {
            return null;
        }
    }
}
