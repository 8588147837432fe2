/*
 * Batches database writes in the background. Callers enqueue SyncObjects, and a controller thread
 * hands up to twice synCount of them to a fixed thread pool every speed milliseconds, where each
 * task calls saveDb. The commit flag on each object keeps it in the queue at most once, and failed
 * saves are retried at the tail of the queue. stop drains the queue before shutting the pool down.
 */
package com.server.syncdb;

import com.server.util.MyTheadFactory;
import com.server.util.ServerLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SyncDbService {
	/**
	 * Created eagerly when the class loads, which also starts the controller thread and the pool.
	 */
	private static SyncDbService instance = new SyncDbService();
	private ConcurrentLinkedQueue<SyncObject> syncQueue;
	/**
	 * Volatile because the controller rereads it as the pause between batches.
	 */
	private volatile int speed = 20;// 20毫秒
	private ExecutorService syncService;
	/**
	 * Sizes the pool only in the constructor, so a later setSynCount changes just the batch size.
	 */
	private int synCount = 20;
	private volatile boolean stop = false;
	private Thread controlThread;

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setSynCount(int synCount) {
		this.synCount = synCount;
	}

	private SyncDbService() {
		syncQueue = new ConcurrentLinkedQueue<SyncObject>();
		syncService = Executors.newFixedThreadPool(synCount, new MyTheadFactory("DbSync"));
		controlThread = new Thread(new SyncController());
		controlThread.start();
	}

	public static SyncDbService getInstance() {
		return instance;
	}

	public void commitSync(SyncObject syncObj) {
		// After stop, new commits are logged and dropped.
		if (stop) {
			ServerLogger.err(null, "syn db has stop...");
			return;
		}
		// 原子操作，避免重复插入到队列中
		if (syncObj.setCommit(true)) {
			syncQueue.add(syncObj);
		}
	}

	public void stop(int outTime) {
		ServerLogger.info("begin to stop sync db...");
		ServerLogger.info("sync queue count:" + syncQueue.size());
		stop = true;
		// Shortens the pause to drain faster, e.g. 20 ms becomes max(5, 2) = 5 ms.
		speed = Math.max(5, speed/10);
		try {
			// The controller exits only once stop is set and the queue is empty; the pool then
			// gets outTime seconds to finish the saves still running.
			controlThread.join();
			syncService.shutdown();
			syncService.awaitTermination(outTime, TimeUnit.SECONDS);
			ServerLogger.info("stop sync db successfully...");
		} catch (InterruptedException e) {
			ServerLogger.err(e, "stop sync db err...");
		} finally {
			if (syncQueue.size() > 0) {
				ServerLogger.warn("still remain sync object: " + syncQueue.size());
			}
		}
	}

	class SyncController implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					for (int i = 0; i < synCount * 2; i++) {
						final SyncObject synObj = syncQueue.poll();
						if (synObj == null) {
							break;
						}
						// hot code，防止executor的queue爆掉
						syncService.execute(new Runnable() {
							public void run() {
								boolean suc = false;
								// 保存前清除标记，保存期间的新提交会重新入队
								synObj.setCommit(false);
								try {
									synObj.saveDb();
									suc = true;
								} catch(Exception e) {
									suc = false;
									ServerLogger.err(e, "update sync obj err");
								}
								if (!suc) {
									synObj.incCommitTimes();
									// With COMMIT_TIMES at 2, a first failure counts 1 and the
									// object is requeued; a second failure counts 2 and the object
									// is dropped.
									if (synObj.getCommitTimes() < SyncObject.COMMIT_TIMES) {
										syncQueue.add(synObj);// 放到最后
									} else {
										synObj.setCommit(false);
									}
								}
							}
						});
					}
					if (stop && syncQueue.isEmpty()) {
						break;
					}
					Thread.sleep(speed);
				} catch (Exception e) {
					ServerLogger.err(e, "sync run err!");
				}
			}
		}
	}
	
	public int getDbQueueSize(){
		return syncQueue.size();
	}
}
