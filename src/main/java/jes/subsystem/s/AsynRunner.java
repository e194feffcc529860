package jes.subsystem.s;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * 异步执行: 在线程池中后台运行
 */
@Service
public class AsynRunner {
	private static final Logger logger = Logger.getLogger(AsynRunner.class);

	private final AtomicInteger threadNo = new AtomicInteger();

	/** 本上下文启动完成后, 定时后台任务才开始运行 */
	private final CountDownLatch started = new CountDownLatch(1);

	/** 定时后台任务, 本上下文关闭时停止 */
	private final List<ScheduledExecutorService> loops = new CopyOnWriteArrayList<>();

	@Autowired
	private ApplicationContext applicationContext;

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "JES-ASYN-" + threadNo.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	/** 后台运行 */
	public void run(Runnable runnable) {
		runOwl(runnable, null);
	}

	/** 后台运行, 运行期间线程名为 threadName */
	public void runOwl(final Runnable runnable, final String threadName) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Thread current = Thread.currentThread();
				String oldName = current.getName();
				if (threadName != null) {
					current.setName(threadName);
				}
				try {
					runnable.run();
				} catch (Throwable e) {
					logger.error("后台任务运行出错:" + current.getName(), e);
				} finally {
					current.setName(oldName);
				}
			}
		});
	}

	@EventListener
	public void onContextRefreshed(ContextRefreshedEvent event) {
		if (event.getApplicationContext() == applicationContext) {
			started.countDown();
		}
	}

	@EventListener
	public void onContextClosed(ContextClosedEvent event) {
		if (event.getApplicationContext() == applicationContext) {
			for (ScheduledExecutorService loop : loops) {
				loop.shutdownNow();
			}
		}
	}

	/**
	 * 在名为 threadName 的后台线程中, 本上下文启动完成后运行, 此后每次结束 seconds 秒后再运行, 出错只记日志; 本上下文关闭时停止
	 */
	public void runEvery(final Runnable runnable, final String threadName, long seconds) {
		ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, threadName);
				t.setDaemon(true);
				return t;
			}
		});
		loop.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					started.await();
					runnable.run();
				} catch (InterruptedException e) {
					// 启动完成前上下文已关闭
				} catch (Throwable e) {
					logger.error("定时后台任务运行出错:" + threadName, e);
				}
			}
		}, 0, seconds, TimeUnit.SECONDS);
		loops.add(loop);
	}

	@PreDestroy
	public void shutdown() {
		executor.shutdown();
	}
}
