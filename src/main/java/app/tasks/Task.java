package app.tasks;

/**
 * Base class for asynchronous operations.
 *
 * @param <TResult> the type of the result of the operation
 */
public abstract class Task<TResult> {

  /**
   * Adds an {@link OnSuccessListener} to be notified if the {@link Task} succeeds.
   *
   * @param listener the {@link OnSuccessListener} to be notified.
   */
  public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

  /**
   * Adds an {@link OnCanceledListener} to be notified if the {@link Task} is canceled.
   *
   * @param listener the {@link OnCanceledListener} to be notified.
   */
  public abstract Task<TResult> addOnCanceledListener(OnCanceledListener listener);

  /**
   * Applies the given {@link Continuation} to this task.
   *
   * @param continuation the {@link Continuation} to be applied.
   * @return a {@link Task} representing the Continuation's result.
   */
  public abstract <TContinuationResult> Task<TContinuationResult> continueWith(
      Continuation<TResult, TContinuationResult> continuation);

  /**
   * Returns whether this {@link Task} has completed.
   *
   * @return {@code true} if this {@link Task} has completed.
   */
  public abstract boolean isComplete();

  /**
   * Returns whether this {@link Task} was canceled.
   *
   * @return {@code true} if this {@link Task} was canceled.
   */
  public abstract boolean isCanceled();

  /**
   * Returns the success state of this {@link Task}.
   *
   * @return the completed result.
   */
  public abstract TResult getResult();

  /**
   * Returns the failure state of this {@link Task}.
   *
   * @return the exception of this {@link Task}.
   */
  public abstract Exception getException();

}
