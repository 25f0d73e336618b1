package unnamed;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

final class NetworkMetricsUtil {
	
	private NetworkMetricsUtil() {
	}
	
	/**
	 * Marks the metrics as failed and reports them, unless they were already reported. The caller
	 * records the end time first.
	 */
	static void reportError(NetworkMetricsBuilder metricBuilder, MetricsListener listener) {
		metricBuilder.markFailed();
		if (!metricBuilder.isFinished()) {
			if (listener != null) {
				listener.onMetrics(metricBuilder.build());
			}
			metricBuilder.finish();
		}
	}
	
	/**
	 * The Content-Length header as a number, or null when it is absent or not a number.
	 */
	static Long getContentLength(HttpResponse response) {
		Header header = response.getFirstHeader("Content-Length");
		if (header == null)
			return null;
		try {
			return Long.valueOf(header.getValue().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * The Content-Type header's value, or null when it is absent.
	 */
	static String getContentType(HttpResponse response) {
		Header header = response.getFirstHeader("Content-Type");
		return (header == null) ? null : header.getValue();
	}
	
}
