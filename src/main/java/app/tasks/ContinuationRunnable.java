package app.tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

final class ContinuationRunnable<TResult, TContinuationResult> implements Runnable {

  private final ContinuationListener<TResult, TContinuationResult> owner;
  private final Task<TResult> task;

  ContinuationRunnable(ContinuationListener<TResult, TContinuationResult> owner,
      Task<TResult> task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public final void run() {

    // Cancellation is checked first, so then() is never called and the derived source is canceled
    // rather than failed.
    if (task.isCanceled()) {
      owner.completionSource.cancel();
      return;
    }

    TContinuationResult result;
    try {
      result = owner.continuation.then(task);
    } catch (RuntimeExecutionException ex) {
      // an Exception wrapped in a RuntimeExecutionException is passed on unwrapped
      Throwable cause = ex.getCause();
      if (cause instanceof Exception) {
        owner.completionSource.setException((Exception) cause);
      } else {
        // A RuntimeExecutionException whose cause is null or not an Exception becomes the failure
        // itself.
        owner.completionSource.setException(ex);
      }
      return;
    } catch (Exception ex) {
      owner.completionSource.setException(ex);
      return;
    }
    owner.completionSource.setResult(result);
  }
}
