package app.tasks;

/**
 * Computes the result of a derived {@link Task} from a completed one.
 */
public interface Continuation<TResult, TContinuationResult> {
  TContinuationResult then(Task<TResult> task) throws Exception;
}
