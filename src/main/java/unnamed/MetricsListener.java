package unnamed;

/**
 * Receives the metrics of a finished request. The wrappers call it at most once per request, on
 * whichever thread ends the request.
 */
public interface MetricsListener {
	
	public void onMetrics(NetworkMetrics metrics);
	
}
