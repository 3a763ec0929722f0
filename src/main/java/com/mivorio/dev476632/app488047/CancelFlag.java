/*
 * A one-way cancel flag: once cancel() has set it, isCancelled() stays true, as nothing resets it.
 */
package com.mivorio.dev476632.app488047;

public class CancelFlag implements Cancelable {
	// Set on the main thread and read on the worker thread.
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
