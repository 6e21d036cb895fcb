package app.tasks;

/**
 * Thrown by a {@link Continuation} to fail the derived {@link Task} with its cause.
 */
public class ContinuationException extends Exception {
  public ContinuationException(Throwable cause) {
    super(cause);
  }
}
