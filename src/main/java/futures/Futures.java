/*
 * Attaches a FutureCallback to a ListenableFuture: addCallback wraps the future and callback in a
 * Runnable and hands it, with the executor, to the future's a method. When that Runnable runs, it
 * reads the result through getDone and reports success or failure to the callback.
 */
package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import futures.c_2;
import futures.e_2;
import base.MoreObjects;
import base.Preconditions;

public abstract class Futures extends c_2 {

    public static void addCallback(ListenableFuture future,
                                   final FutureCallback callback, Executor executor) {
        Preconditions.checkNotNull(callback);
        future.a(new a_2(future, callback), executor);
    }

    public static Object getDone(Future future) throws ExecutionException {
        Preconditions.o(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }

    private static final class a_2 implements Runnable {
        final Future future;
        final FutureCallback callback;

        a_2(
                Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object value;
            try {
                // getDone first passes future.isDone() to Preconditions.o, then reads the value
                // through e_2.a.
                value = getDone(future);
            } catch (ExecutionException e) {
                // The ExecutionException is unwrapped, so onFailure sees the task's own cause;
                // runtime exceptions and errors raised while reading are passed on as they are.
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            // Called outside the try, so an exception thrown by onSuccess is never turned into an
            // onFailure call.
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }
}
