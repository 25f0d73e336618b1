package unnamed;

/**
 * Collects one request's metrics as the wrappers see them. finish marks them as reported, and
 * callers check isFinished so that the listener hears of a request once.
 */
public class NetworkMetricsBuilder {
	
	String url;
	String method;
	int statusCode = -1;
	String contentType;
	long contentLength = -1L;
	long requestLength = -1L;
	long requestStartTime = -1L;
	long responseStartTime = -1L;
	long endTime = -1L;
	boolean failed;
	private boolean finished;
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
	
	/**
	 * Bytes sent in the request body.
	 */
	public void setRequestLength(long requestLength) {
		this.requestLength = requestLength;
	}
	
	public void setRequestStartTime(long requestStartTime) {
		this.requestStartTime = requestStartTime;
	}
	
	public void setResponseStartTime(long responseStartTime) {
		this.responseStartTime = responseStartTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * The request ended in an error rather than a complete response.
	 */
	public void markFailed() {
		this.failed = true;
	}
	
	public boolean isFinished() {
		return this.finished;
	}
	
	public void finish() {
		this.finished = true;
	}
	
	public NetworkMetrics build() {
		return new NetworkMetrics(this);
	}
	
}
