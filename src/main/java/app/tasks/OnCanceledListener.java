package app.tasks;

/**
 * Called when a {@link Task} is canceled.
 */
public interface OnCanceledListener {
  void onCanceled();
}
