package c1;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableUtils {
    public static final void closeFinally(Closeable $this$closeFinally, Throwable cause) throws IOException {
        // A null closeable does nothing, whatever the cause.
        if ($this$closeFinally != null) {
            if (cause == null) {
                $this$closeFinally.close();
                return;
            }
            // With a pending cause, a failure from close is caught and passed with the cause to
            // addSuppressed instead of being thrown: it lands in the cause's suppressed list.
            try {
                $this$closeFinally.close();
            } catch (Throwable exception) {
                kotlin.ExceptionsKt.addSuppressed(cause, exception);
            }
        }
    }
}
