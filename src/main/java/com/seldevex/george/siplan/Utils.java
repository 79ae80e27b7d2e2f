/*
 * Holds a helper that copies one stream into another in 8 KB chunks.
 */
package com.seldevex.george.siplan;

import java.io.InputStream;
import java.io.OutputStream;

class Utils {

    /**
     * Copies every byte of in to out.
     */
    public static void CopyStream(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int nRead;
        while ((nRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, nRead);
        }
        // Flushes the output but closes neither stream, so the caller still owns both.
        out.flush();
    }
}
