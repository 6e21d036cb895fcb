/*
 * Adapts a Runnable to a Callable that runs it and returns the result fixed at construction.
 */
package app.worker;

import java.util.concurrent.Callable;

public class RunnableCallable<T> implements Callable<T> {
	private final Runnable task;
	private final T result;

	public RunnableCallable(Runnable task, T result) {
		this.task = task;
		this.result = result;
	}

	@Override
	public T call() {
		task.run();
		return result;
	}
}
