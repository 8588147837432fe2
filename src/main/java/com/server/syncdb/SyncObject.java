/*
 * Base for objects written through SyncDbService: an atomic commit flag keeps each object queued
 * at most once, and a counter tracks failed saves against COMMIT_TIMES.
 */
package com.server.syncdb;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 同步到数据库的对象
 *
 */
public abstract class SyncObject {
	public static final int COMMIT_TIMES = 2;
	
	private AtomicBoolean commit = new AtomicBoolean(false);
	private AtomicInteger commitTimes = new AtomicInteger(0);
	
	/**
	 * Changes the flag only from !b to b and then resets the failure count; when the flag already
	 * equals b it returns false and changes nothing.
	 */
	protected boolean setCommit(boolean b) {
		if (commit.compareAndSet(!b, b)) {
			commitTimes.set(0);
			return true;
		}
		return false;
	}
	
	public abstract void saveDb();
	
	public void commitSync(){
		SyncDbService.getInstance().commitSync(this);
	}
	
	protected void incCommitTimes() {
		commitTimes.incrementAndGet();
	}
	
	protected int getCommitTimes() {
		return commitTimes.get();
	}
}
