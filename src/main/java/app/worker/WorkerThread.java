/*
 * Runs one piece of work at a time: a Runnable or Callable placed by enqueue, optionally after
 * sleeping for its delay. run holds this object's monitor throughout, so other synchronized
 * methods get in only while it waits in awaitWork. Callers of awaitResult wait on the same monitor
 * and are woken by the notifyAll in reset. finished, result and failure keep the last callable's
 * outcome after reset clears the slots. An interrupt while not cancelled ends the loop.
 */
package app.worker;

import app.logging.LogFactory;
import app.logging.TaggedLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class WorkerThread extends Thread {
	private final TaggedLogger log = LogFactory.getObjectLogger(this);

	private Runnable task;
	private Callable<?> callable;
	/**
	 * Kept past reset so awaitResult can tell whether its own callable was the one that ran.
	 */
	private Callable<?> finished;
	private Object result;
	private Throwable failure;
	private boolean cancelled;
	private long delay;

	private void reset() {
		log.verboseMessage("afterExecute()");

		task = null;
		callable = null;
		cancelled = false;
		delay = 0;

		// Clears a leftover interrupt flag from cancel so that the next wait is not broken by it.
		Thread.interrupted();
		notifyAll();
	}

	private void awaitWork() throws InterruptedException {
		log.verboseMessage("beforeExecute()");

		log.debug("Entering wait!");
		// Work enqueued before this thread first waited is taken at once.
		while (!hasWork()) {
			wait();
		}
		log.debug("Exiting wait!");
	}

	@SuppressWarnings("CatchMayIgnoreException")
	private void runTask() throws InterruptedException {
		log.verboseMessage("execute()");

		// sleep keeps the monitor, so enqueue and awaitResult callers block until it ends; an
		// interrupt here skips the run entirely.
		if (delay != 0) {
			log.debug("Entering sleep!");
			sleep(delay);
			log.debug("Exiting sleep!");
		}

		finished = callable;
		result = null;
		failure = null;
		try {
			if (task != null) {
				task.run();
			} else {
				result = callable.call();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			failure = t;
		}
	}

	// Returns once the running thread releases its monitor, i.e. while it waits for work.
	public synchronized void awaitIdle() {
	}

	/**
	 * Waits until the given callable has left this worker, then returns its result, or null when
	 * it did not run to its end.
	 */
	public synchronized Object awaitResult(Callable<?> callable) throws InterruptedException, ExecutionException {
		while (this.callable == callable) {
			wait();
		}
		// The callable never reached the run, for example because it was interrupted during its
		// delay.
		if (finished != callable) {
			return null;
		}
		if (failure != null) {
			throw new ExecutionException(failure);
		}
		return result;
	}

	public void submit(Runnable task) {
		enqueue(task, 0);
	}

	public synchronized void enqueue(Runnable task, long delayMillis) {
		this.task = task;
		this.delay = delayMillis;
		notifyAll();
	}

	public synchronized void enqueue(Callable<?> callable, long delayMillis) {
		this.callable = callable;
		this.delay = delayMillis;
		notifyAll();
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public Runnable pendingTask() {
		return task;
	}

	public boolean hasWork() {
		return task != null || callable != null;
	}

	public boolean hasWork(Callable<?> callable) {
		return this.callable == callable;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public synchronized void run() {
		log.verboseMessage("run()");
		super.run();

		while (true) {
			try {
				awaitWork();
				runTask();
			} catch (InterruptedException ignored) {
				log.debug("Caught InterruptedException!");

				// cancel sets the flag before interrupting, so that interrupt only aborts the
				// current task; reset then clears the flag and the loop continues.
				if (!cancelled) {
					log.debug("InterruptedException while not cancelled means shutdown!");
					break;
				}
			} finally {
				reset();
			}
		}

		log.debug("Terminated!");
	}
}
