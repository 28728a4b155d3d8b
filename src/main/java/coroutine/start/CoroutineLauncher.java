/*
 * Starts a suspend block by building a continuation that ends in completion, passing it through
 * the context's interceptor and resuming it with Unit so the block begins running. Three entry
 * points cover a plain block, a block with a receiver and an optional cancellation handler, and an
 * already created continuation. Any throwable raised while starting is reported to completion as a
 * failure and then rethrown unchanged through failCoroutine.
 */
package coroutine.start;

import functions.SuspendBlock;
import functions.SuspendReceiverBlock;

import core.Result;
import core.ResultKt;
import core.UnitValue;

import dispatch.CancellableKt;

import coroutines.Continuation;

import intrinsics.CoroutineIntrinsics;

public abstract class CoroutineLauncher {
   /**
    * Completion receives the failure first. Throwing e inside the try lands in the catch, which
    * rethrows it without a checked-exception declaration, so the caller sees the original error
    * too.
    */
   private static final void failCoroutine(Continuation completion, Throwable e) {
      try {
         Result.Companion companion = Result.Companion;
         completion.resumeWith(Result.of(ResultKt.createFailure(e)));
         throw e;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static final void startCoroutine(SuspendBlock $this$startCoroutine, Continuation completion) {
      try {
         Continuation continuation = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createUnintercepted($this$startCoroutine, completion));
         Result.Companion companion = Result.Companion;
         // The $default variant with mask 2 leaves the cancellation handler at its default.
         CancellableKt.resumeCancellableWith$default(continuation, Result.of(UnitValue.INSTANCE), null, 2, null);
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }
   }

   public static final void startCoroutineCancellable(SuspendReceiverBlock $this$startCoroutineCancellable, Object receiver, Continuation completion, SuspendBlock onCancellation) {
      try {
         Continuation continuation = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createUnintercepted($this$startCoroutineCancellable, receiver, completion));
         Result.Companion companion = Result.Companion;
         // The onCancellation handler, which may be null, is passed through to the resume.
         CancellableKt.resumeCancellableWith(continuation, Result.of(UnitValue.INSTANCE), onCancellation);
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }
   }

   public static final void startCoroutineCancellable(Continuation $this$startCoroutineCancellable, Continuation completion) {
      try {
         // The continuation already exists here, so only interception is applied before resuming.
         Continuation continuation = CoroutineIntrinsics.intercepted($this$startCoroutineCancellable);
         Result.Companion companion = Result.Companion;
         CancellableKt.resumeCancellableWith$default(continuation, Result.of(UnitValue.INSTANCE), null, 2, null);
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }
   }

   // Bit 4 of the mask means onCancellation was left at its default (null).
   public static void startCoroutineCancellable$default(SuspendReceiverBlock block, Object receiver, Continuation completion, SuspendBlock onCancellation, int mask, Object marker) {
      startCoroutineCancellable(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
