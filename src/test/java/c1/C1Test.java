/*
 * Checks two stream helpers under Robolectric. copyTo must copy an input larger than its buffer,
 * return the byte count and reject a null source. closeFinally must close the stream, add a close
 * failure to a given cause as a suppressed exception, or throw that failure when there is no
 * cause.
 */
package c1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On Android, as the app runs them: Kotlin's addSuppressed reads Android's SDK version. */
@RunWith(RobolectricTestRunner.class)
public class C1Test {
    @Test
    public void copyToCopiesPastItsBufferAndRejectsNull() throws IOException {
        // 10,000 bytes through a 1024-byte buffer take ten passes, and the last holds only 784
        // bytes, so a copy that stops early or drops the tail fails here.
        byte[] data = new byte[10_000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256, so neighbouring bytes differ and a reordered copy would
            // show.
            data[i] = (byte) i;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertEquals(data.length, StreamUtils.copyTo(new ByteArrayInputStream(data), out, 1024));
        assertArrayEquals(data, out.toByteArray());

        try {
            StreamUtils.copyTo(null, out, 1024);
            fail();
        } catch (NullPointerException e) {
            // The message must name $this$copyTo, the name Kotlin gives an extension's receiver in
            // its generated null check.
            assertTrue(e.getMessage(), e.getMessage().contains("$this$copyTo"));
        }
    }

    @Test
    public void closeFinallyClosesAndKeepsACloseFailureWithTheCause() throws IOException {
        boolean[] closed = {false};
        CloseableUtils.closeFinally(() -> closed[0] = true, null);
        assertTrue(closed[0]);

        IOException failure = new IOException("close");
        Closeable failing = () -> {
            throw failure;
        };
        Exception cause = new Exception("cause");
        CloseableUtils.closeFinally(failing, cause);
        // With a cause given, the close failure is not thrown; it becomes the cause's first
        // suppressed exception.
        assertSame(failure, cause.getSuppressed()[0]);

        try {
            // With no cause, the close failure itself is thrown, the same object and not wrapped.
            CloseableUtils.closeFinally(failing, null);
            fail();
        } catch (IOException e) {
            assertSame(failure, e);
        }
    }
}
