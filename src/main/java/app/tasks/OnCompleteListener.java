package app.tasks;

/**
 * Called when a {@link Task} completes, whatever its outcome.
 */
public interface OnCompleteListener<TResult> {
  void onComplete(Task<TResult> task);
}
