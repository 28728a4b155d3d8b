/*
 * Future with one extra method, a, taking a Runnable and an Executor.
 */
package futures;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture extends Future {
    void a(Runnable runnable, Executor executor);
}
