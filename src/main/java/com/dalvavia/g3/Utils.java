/*
 * Two static byte helpers. findArray returns the first index at which subarray occurs in array, or
 * -1. CopyStream moves bytes from one stream to another until the input ends.
 */
package com.dalvavia.g3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Utils {
    public static int findArray(byte[] array, byte[] subarray) {
        // match holds the candidate start and is reset to noMatch, -1, when a later byte differs.
        int match = -1;
        int noMatch = -1;
        int i, j;
        int result = -1;

        int subarrayLength = subarray.length;

        // An empty subarray returns -1, not 0.
        if (0 == subarrayLength) {
            return result;
        }

        // Stopping at array.length - subarrayLength keeps i + j in range, and a longer subarray
        // skips the loop entirely.
        for (i = 0; i <= array.length - subarrayLength; i++) {
            // Example: array {1,2,1,3} with subarray {1,3}. At i=0 the first byte matches but j=1
            // fails; at i=2 both match, so the result is 2.
            if (subarray[0] == array[i]) {
                match = i;

                for (j = 1; j < subarrayLength; j++) {
                    if (subarray[j] != array[i + j]) {
                        match = noMatch;
                        break;
                    }
                }

                if (match != noMatch) {
                    // All elements are the same
                    result = match;
                    break;
                }
            }
        }

        return result;
    }

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        // Uses a 1 MiB buffer. A read of 0 bytes loops again, and only -1 ends the copy. Neither
        // stream is flushed or closed here.
        final int buffer_size = 1024*1024;
        byte[] bytes=new byte[buffer_size];
        for(;;)
        {
            int count=is.read(bytes, 0, buffer_size);
            if(count<0)
                break;
            os.write(bytes, 0, count);
        }
    }
}
