/*
 * Runs a continuation after a Task finishes. When notified, it queues a ContinuationRunnable
 * holding itself and the finished task on the given executor. That runnable reads the continuation
 * and completion source fields to cancel, fail or complete the source.
 */
package app.tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ContinuationListener<TResult, TContinuationResult>
  implements OnCompleteListener<TResult> {

  private final Executor mExecutor;
  final Continuation<TResult, TContinuationResult> continuation;
  final CompletionSource<TContinuationResult> completionSource;

  public ContinuationListener(Executor executor,
      Continuation<TResult, TContinuationResult> continuation,
      CompletionSource<TContinuationResult> completionSource) {
    mExecutor = executor;
    this.continuation = continuation;
    this.completionSource = completionSource;
  }

  @Override
  public final void onComplete(Task<TResult> task) {
    // onComplete does no work itself; the continuation runs on whichever thread the executor
    // chooses.
    mExecutor.execute(new ContinuationRunnable(this, task));
  }
}
