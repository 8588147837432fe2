/*
 * A ThreadFactory that names each new thread with a fixed prefix and a running number.
 */
package com.server.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂，线程名为 name-序号
 */
public class MyTheadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger(0);

	public MyTheadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Because incrementAndGet runs first, the first thread is named "name-1", and concurrent
		// calls still get distinct numbers.
		return new Thread(r, name + "-" + count.incrementAndGet());
	}
}
