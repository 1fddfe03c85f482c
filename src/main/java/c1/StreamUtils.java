/*
 * Copies an input stream into an output stream through one buffer of bufferSize bytes and returns
 * the total number of bytes written; neither stream is closed here.
 */
package c1;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    public static final long copyTo(InputStream $this$copyTo, OutputStream out, int bufferSize) throws IOException {
        long bytesCopied = 0;
        Intrinsics.checkNotNullParameter($this$copyTo, "$this$copyTo");
        Intrinsics.checkNotNullParameter(out, "out");
        byte[] buffer = new byte[bufferSize];
        int read = $this$copyTo.read(buffer);
        // read returns -1 only at end of stream; a read of 0 bytes keeps the loop going and adds
        // nothing to the count.
        while (read >= 0) {
            out.write(buffer, 0, read);
            bytesCopied += read;
            read = $this$copyTo.read(buffer);
        }
        return bytesCopied;
    }
}
