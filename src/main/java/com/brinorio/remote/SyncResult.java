package com.brinorio.remote;

/**
 * How far a sync got, from 0 to 100.
 */
public class SyncResult {
	private final int progress;

	public SyncResult(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}
}
