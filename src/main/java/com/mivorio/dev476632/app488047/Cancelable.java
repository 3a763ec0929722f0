/*
 * A two-method contract for stopping background work: one side calls cancel() and the worker polls
 * isCancelled().
 */
package com.mivorio.dev476632.app488047;

/**
 * Lets the main thread stop a load or save running on a worker thread.
 */
public interface Cancelable {
	void cancel();

	boolean isCancelled();
}
