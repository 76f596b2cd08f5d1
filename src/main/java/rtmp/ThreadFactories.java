/*
 * Builds thread factories and offers a sleep that ignores exceptions. Each factory names its
 * threads with its prefix plus a counter that starts at 0. The counter is an AtomicInteger, so
 * concurrent newThread calls get distinct numbers. PriorityThreadFactory also fixes the thread
 * group, daemon flag and priority.
 */
package rtmp;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A family of {@link ThreadFactory}s.
 */
public final class ThreadFactories {

	private ThreadFactories() {
		// Cannot instantiate.
	}
	
	/**
	 * @param method included in the prefix
	 * @param p included in the prefix
	 */
	public static ThreadFactory newThreadFactory(final String method, final String p) {
		// For example, method "rtmp" and p "io" give threads named "rtmp-io-0", "rtmp-io-1", and
		// so on.
		return new NamedThreadFactory(method+"-"+p+"-");
	}
	
	public static void sleepQuietly(final long ms) {
		try {
			// An interrupt ends the sleep early and is swallowed; Thread.sleep has already cleared
			// the interrupted status by then.
			Thread.sleep(ms);
		} catch (final Exception e) {
			// Ignore exceptions.
		}
	}
	
	public static final class NamedThreadFactory implements ThreadFactory {

		private final AtomicInteger counter = new AtomicInteger(0);
		
		private final String prefix;
		
		public NamedThreadFactory(final String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(final Runnable r) {
			return new Thread(r, this.prefix + counter.getAndIncrement());
		}
		
	}
	
	public static final class PriorityThreadFactory implements ThreadFactory {
		
		private final ThreadGroup group;
		private final AtomicInteger threadCount = new AtomicInteger(0);
		private final String namePrefix;
		private final boolean daemon;
		private final int priority;
		
		public PriorityThreadFactory(final String namePrefix) {
			this(namePrefix, true, Thread.NORM_PRIORITY);
		}
		
		public PriorityThreadFactory(
			final String namePrefix, final boolean daemon,
			final int priority
		) {
			// The thread group is fixed when the factory is built: the security manager's group if
			// one is set, else the constructing thread's group.
			SecurityManager securityManager = System.getSecurityManager();
			group = (securityManager != null) ? securityManager.getThreadGroup() :
				Thread.currentThread().getThreadGroup();
			this.namePrefix = namePrefix;
			this.daemon = daemon;
			this.priority = priority;
		}
		
		@Override
		public Thread newThread(Runnable r) {
			// A stack size of 0 lets the JVM use its default.
			Thread thread = new Thread(group, r, namePrefix + threadCount.getAndIncrement(), 0L);
			// New threads inherit the daemon flag and priority of the thread calling newThread, so
			// these are set only when they differ. setPriority is capped at the group's maximum.
			if (thread.isDaemon() != daemon) {
				thread.setDaemon(daemon);
			}
			if (thread.getPriority() != priority) {
				thread.setPriority(priority);
			}
			return thread;
		}
		
	}
	
}
