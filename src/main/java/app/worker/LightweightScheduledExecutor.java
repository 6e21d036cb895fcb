/*
 * A fixed pool of WorkerThreads, each holding at most one task. execute, submit and schedule hand
 * work to the first worker without work, and submit and schedule return a DelayedFuture tied to
 * that worker. There is no queue: when every worker is busy, execute drops the task and schedule
 * returns null. The delay travels into the worker, which sleeps before running. shutdown and
 * shutdownNow both interrupt each worker and mark the pool shut down.
 */
package app.worker;

import app.logging.LogFactory;
import app.logging.TaggedLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LightweightScheduledExecutor implements ScheduledExecutorService {
	private final TaggedLogger log = LogFactory.getObjectLogger(this);
	private final WorkerThread[] workers;
	private boolean shutdown;

	/**
	 * Starts all threads at once; each then blocks in its own wait until it is given work.
	 */
	public LightweightScheduledExecutor(int workerCount) {
		log.verboseFormat("LightweightScheduledExecutorService({0})", workerCount);

		workers = new WorkerThread[workerCount];

		for (int i = 0; i < workerCount; i++) {
			workers[i] = new WorkerThread();
			workers[i].setName("worker_" + i);
			workers[i].start();
		}
	}

	/**
	 * Scans in array order, so low-numbered workers are preferred; it throws instead of waiting
	 * when all are busy.
	 */
	private WorkerThread findIdleWorker() throws NoWorkerException {
		for (WorkerThread worker : workers) {
			if (!worker.hasWork()) {
				return worker;
			}
		}

		throw new NoWorkerException();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) {
		for (WorkerThread worker : workers) {
			worker.awaitIdle();
		}

		return true;
	}

	@Override
	public synchronized void execute(Runnable task) {
		try {
			findIdleWorker().submit(task);
		} catch (NoWorkerException ignored) {} // the task is dropped when no worker is idle
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized boolean isShutdown() {
		return shutdown;
	}

	@Override
	public boolean isTerminated() {
		if (isShutdown()) {
			for (WorkerThread worker : workers) {
				if (worker.hasWork()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return schedule(new RunnableCallable<Object>(command, null), delay, unit);
	}

	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		synchronized (this) {
			log.verboseFormat("schedule({0}, {1}, {2})", callable, delay, unit);

			DelayedFuture<V> future = null;
			try {
				WorkerThread worker;

				synchronized (this) {
					worker = findIdleWorker();
					// A null unit means the delay is used as milliseconds as given; submit passes
					// 0 with null.
					worker.enqueue(callable, unit == null ? delay : unit.toMillis(delay));
				}

				// With a null unit the future keeps 0, so getDelay reports 0 for submitted tasks.
				long delayMillis = 0;
				if (unit != null) {
					delayMillis = unit.toMillis(delay);
				}

				future = new DelayedFuture<V>(worker, callable, delayMillis);
			} catch (NoWorkerException ignored) {}

			// Null when no worker was idle; the callable is then never run.
			return future;
		}
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void shutdown() {
		shutdownNow();
	}

	@Override
	public synchronized List<Runnable> shutdownNow() {
		log.verboseMessage("shutdownNow()");
		shutdown = true;

		List<Runnable> remaining = new ArrayList<Runnable>();

		for (WorkerThread worker : workers) {
			worker.interrupt();
			Runnable runnable = worker.pendingTask();

			if (runnable != null) {
				remaining.add(runnable);
			}
		}

		return remaining;
	}

	@Override
	public Future<?> submit(Runnable task) {
		return submit(task, null);
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		return submit(new RunnableCallable<T>(task, result));
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		// Zero delay with a null unit, so the worker runs the task without sleeping.
		return schedule(task, 0, null);
	}

	/**
	 * Thrown by findIdleWorker when every worker holds work; callers catch it and drop the task.
	 */
	public static class NoWorkerException extends Exception {
	}
}
