/*
 * A future for one callable placed on one WorkerThread. It works out its delay from its own clock.
 * It answers state questions by checking whether that worker still holds the same callable
 * instance. get blocks inside the worker until the callable has left it.
 */
package app.worker;

import app.logging.LogFactory;
import app.logging.TaggedLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedFuture<T> implements ScheduledFuture<T> {
	private final TaggedLogger log = LogFactory.getObjectLogger(this);

	private final WorkerThread worker;
	private final Callable<T> callable;
	private final long delayMillis;
	/**
	 * Set only for a positive delay; with zero delay it stays 0 and remainingMillis never reads
	 * it.
	 */
	private long startTime;
	private T value;

	public DelayedFuture(WorkerThread worker, Callable<T> callable, long delayMillis) {
		this.worker = worker;
		this.callable = callable;
		this.delayMillis = delayMillis;

		if (delayMillis > 0) {
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Clamps at zero: with delayMillis 500 and 700 ms elapsed, delayLeft is -200 and 0 is
	 * returned.
	 */
	private long remainingMillis() {
		long millis = 0;

		if (delayMillis > 0) {
			long now = System.currentTimeMillis();
			long delayLeft = delayMillis - (now - startTime);

			if (delayLeft >= 0) {
				millis = delayLeft;
			}
		}

		return millis;
	}

	@Override
	public int compareTo(Delayed delayed) {
		return (int) (remainingMillis() - delayed.getDelay(TimeUnit.MILLISECONDS));
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		log.verboseFormat("cancel({0})", mayInterruptIfRunning);
		// Once this task has left the worker, the worker may hold another one.
		if (!worker.hasWork(callable)) {
			return false;
		}
		worker.setCancelled(true);
		if (mayInterruptIfRunning) {
			worker.interrupt();
			return worker.hasWork();
		}
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get() throws InterruptedException, ExecutionException {
		// Only a non-null result is cached, so a null result makes each call wait on the worker
		// again.
		if (value == null) {
			value = (T) worker.awaitResult(callable);
		}
		return value;
	}

	@Override
	public T get(long timeout, TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(remainingMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public boolean isCancelled() {
		return worker.isCancelled();
	}

	@Override
	public boolean isDone() {
		// Compares by identity, so the task counts as done once the worker has moved on or has
		// been reset.
		return !worker.hasWork(callable);
	}
}
