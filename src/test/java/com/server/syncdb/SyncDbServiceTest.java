/*
 * Checks SyncDbService through SyncObject.commitSync. Each Row counts its saveDb calls and holds
 * every save on a latch, so the test decides when saves finish. The run covers four cases:
 * repeated commits collapsing into one save, a failed save tried once more, a commit during a save
 * causing another save, and stop saving everything still queued.
 */
package com.server.syncdb;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SyncDbServiceTest {

	/**
	 * saves counts calls, and each call waits on gate until the test counts it down. A broken row
	 * then throws after waiting.
	 */
	static class Row extends SyncObject {
		final AtomicInteger saves = new AtomicInteger();
		final CountDownLatch gate = new CountDownLatch(1);
		final boolean broken;

		Row(boolean broken) {
			this.broken = broken;
		}

		@Override
		public void saveDb() {
			saves.incrementAndGet();
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (broken) {
				throw new IllegalStateException("db down");
			}
		}
	}

	@Test(timeout = 10000)
	public void savesOnceRetriesOnceAndDrainsOnStop() throws Exception {
		Row row = new Row(false);
		Row broken = new Row(true);
		Row changedWhileSaving = new Row(false) {
			@Override
			public void saveDb() {
				// On its first save this row is committed again while the save is running, and the
				// expected count of 2 requires that commit to cause a second save.
				if (saves.get() == 0) {
					commitSync();
				}
				super.saveDb();
			}
		};
		changedWhileSaving.gate.countDown();
		changedWhileSaving.commitSync();
		row.commitSync();
		// Two commits made before the row's gate opens are expected to produce a single save.
		row.commitSync();
		broken.commitSync();
		row.gate.countDown();
		broken.gate.countDown();
		// This waits for the broken row's retry and the second save of changedWhileSaving, so
		// their counts are final before the late rows are added.
		while (broken.saves.get() < 2 || changedWhileSaving.saves.get() < 2) {
			Thread.sleep(10);
		}
		Row[] late = new Row[100];
		for (int i = 0; i < late.length; i++) {
			late[i] = new Row(false);
			late[i].gate.countDown();
			late[i].commitSync();
		}
		// The 100 rows committed just before stop must each be saved exactly once, leaving the
		// queue empty.
		SyncDbService.getInstance().stop(5);
		assertEquals(1, row.saves.get());
		assertEquals(2, broken.saves.get());
		assertEquals(2, changedWhileSaving.saves.get());
		for (Row saved : late) {
			assertEquals(1, saved.saves.get());
		}
		assertEquals(0, SyncDbService.getInstance().getDbQueueSize());
	}
}
