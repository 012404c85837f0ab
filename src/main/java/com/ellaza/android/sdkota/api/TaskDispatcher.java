/*
 * Runs tasks on a shared thread pool of 3 to 8 threads with a 500-slot queue. Tasks the pool
 * rejects go into a pending queue. A single scheduler thread moves at most one pending task back
 * into the pool each second.
 */
package com.ellaza.android.sdkota.api;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskDispatcher {
	private final ScheduledExecutorService scheduler;
	private final ThreadPoolExecutor executor;
	
	private final RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler(){

		@Override
		public void rejectedExecution(Runnable task,
				ThreadPoolExecutor executor) {
			/**
			 * 当启动且加到线程池的线程没有完全执行完,再次提交任务则可能抛
			 */
			pending.offer(task);
		}
		
	};
	/**
	 * Hands over only one task per run, so a backlog of n rejected tasks takes at least n seconds
	 * to resubmit.
	 */
	private final Runnable drainTask = new Runnable() {
		
		@Override
		public void run() {
			if(hasPending()){
				executor.execute(pending.poll());
			}
		}
	};

	private boolean hasPending(){
		return !pending.isEmpty();
	}
	private final Queue<Runnable> pending;


	
	private TaskDispatcher(){
		// offered from the pool's callers and polled by the scheduler thread
		pending = new ConcurrentLinkedQueue<Runnable>();
		scheduler = Executors.newScheduledThreadPool(1);
		scheduler.scheduleAtFixedRate(drainTask, 0, TimeUnit.MILLISECONDS.toMillis(1000), TimeUnit.MILLISECONDS);

		// Threads beyond the 3 core threads start only once the 500-slot queue is full. Idle extra
		// threads stop after 5000 seconds.
		executor = new ThreadPoolExecutor(3, 8, 5000, TimeUnit.SECONDS, new ArrayBlockingQueue(500), rejectionHandler);
	}
	
	private static TaskDispatcher instance = new TaskDispatcher();
	
	public static TaskDispatcher getInstance(){
		return instance;
	}
	
	public final void execute(Runnable task){
		executor.execute(task);
	}
}
