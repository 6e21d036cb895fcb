package app.tasks;

/**
 * Called when a {@link Task} succeeds.
 */
public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}
