package app.tasks;

/**
 * Completes a derived {@link com.google.android.gms.tasks.Task} with a result, a failure or a
 * cancellation.
 */
public interface CompletionSource<TResult> {
  void setResult(TResult result);

  void setException(Exception exception);

  void cancel();
}
