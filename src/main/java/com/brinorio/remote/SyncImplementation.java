package com.brinorio.remote;

/**
 * Holds what syncing keeps in memory: the last update id applied and the outcome of the last
 * sync. clearTemporaryData forgets it, so the next sync downloads every object again.
 */
public abstract class SyncImplementation implements SyncInterface {
	protected static volatile long updateId = 0;
	protected static volatile SyncResult latestResult = null;
	protected static volatile boolean complete = false;

	public static void clearTemporaryData() {
		updateId = 0;
		latestResult = null;
		complete = false;
	}
}
