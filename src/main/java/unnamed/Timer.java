package unnamed;

/**
 * Times one request in microseconds. getStartTime is wall-clock time at start; getElapsedTime is
 * measured from start on the monotonic clock, so a change of the system clock does not affect it.
 */
public class Timer {
	
	private long startTime;
	private long startNanos;
	
	/**
	 * Starts at once; start() may be called again to restart.
	 */
	public Timer() {
		start();
	}
	
	public void start() {
		this.startTime = System.currentTimeMillis() * 1000L;
		this.startNanos = System.nanoTime();
	}
	
	public long getStartTime() {
		return this.startTime;
	}
	
	public long getElapsedTime() {
		return (System.nanoTime() - this.startNanos) / 1000L;
	}
	
}
