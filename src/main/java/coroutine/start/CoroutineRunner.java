/*
 * Runs suspend blocks directly on the calling thread instead of dispatching them. callSuspend and
 * callSuspendWith install the completion's thread context around the call. They then resume the
 * continuation with the block's value or its exception, and leave it alone when the block
 * suspends. startUndispatched runs a block against a scoped continuation and passes its outcome
 * through the scope's makeCompletingOnce. It returns that outcome to the caller as a value, a
 * thrown cause or the suspension marker.
 */
package coroutine.start;

import functions.SuspendBlock;
import functions.SuspendReceiverBlock;

import checks.TypeCasts;

import jobs.CompletedWithException;
import jobs.CompletionState;

import core.Result;
import core.ResultKt;

import dispatch.ScopedContinuation;
import dispatch.ThreadContext;

import coroutines.Continuation;
import coroutines.CoroutineContext;

import intrinsics.CoroutineIntrinsics;

import probes.CoroutineProbes;

public abstract class CoroutineRunner {
   public static final void callSuspend(SuspendBlock block, Continuation completion) {
      Continuation continuation = CoroutineProbes.probeCoroutineCreated(completion);
      Object result;
      try {
         CoroutineContext context = completion.getContext();
         // Restored in the finally block, so the thread's previous context comes back even when
         // the block throws.
         Object oldValue = ThreadContext.updateThreadContext(context, null);
         try {
            // Arity 1 is the continuation alone; the receiver variant checks for 2.
            result = ((SuspendBlock) TypeCasts.beforeCheckcastToFunctionOfArity(block, 1)).invoke(continuation);
         } finally {
            ThreadContext.restoreThreadContext(context, oldValue);
         }
      } catch (Throwable e) {
         Result.Companion companion = Result.Companion;
         continuation.resumeWith(Result.of(ResultKt.createFailure(e)));
         return;
      }
      // A suspended block returns the marker and is not resumed here; any other value, including
      // null, is its finished result.
      if (result != CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) {
         continuation.resumeWith(Result.of(result));
      }
   }

   public static final void callSuspendWith(SuspendReceiverBlock block, Object receiver, Continuation completion) {
      Continuation continuation = CoroutineProbes.probeCoroutineCreated(completion);
      Object result;
      try {
         CoroutineContext context = completion.getContext();
         Object oldValue = ThreadContext.updateThreadContext(context, null);
         try {
            result = ((SuspendReceiverBlock) TypeCasts.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, continuation);
         } finally {
            ThreadContext.restoreThreadContext(context, oldValue);
         }
      } catch (Throwable e) {
         Result.Companion companion = Result.Companion;
         continuation.resumeWith(Result.of(ResultKt.createFailure(e)));
         return;
      }
      if (result != CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) {
         continuation.resumeWith(Result.of(result));
      }
   }

   public static final Object startUndispatched(ScopedContinuation $this$startUndispatched, Object receiver, SuspendReceiverBlock block) {
      try {
         Object result;
         try {
            result = ((SuspendReceiverBlock) TypeCasts.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, $this$startUndispatched);
         } catch (Throwable e) {
            // A thrown exception becomes a completion state, so the scope records the failure
            // through makeCompletingOnce rather than having it escape here directly.
            result = new CompletedWithException(e, false, 2, null);
         }
         Object returned;
         if (result == CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) {
            returned = CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
         } else {
            Object state = $this$startUndispatched.makeCompletingOnce(result);
            // A RETRY state yields the suspension marker, so the caller gets no value from this
            // call.
            if (state == CompletionState.RETRY) {
               returned = CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
            } else {
               if (state instanceof CompletedWithException) {
                  // The stored cause passes through the outer catch and is rethrown unchanged.
                  throw ((CompletedWithException) state).cause;
               }
               returned = CompletionState.unboxState(state);
            }
         }
         return returned;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
