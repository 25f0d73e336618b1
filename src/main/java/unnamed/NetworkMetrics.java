package unnamed;

/**
 * What NetworkMetricsBuilder.build hands the listener: a copy of the builder's values at that
 * moment. Times are in microseconds as Timer gives them; -1 means not recorded, as does a null
 * string.
 */
public class NetworkMetrics {
	
	public final String url;
	public final String method;
	public final int statusCode;
	public final String contentType;
	public final long contentLength;
	public final long requestLength;
	public final long requestStartTime;
	public final long responseStartTime;
	public final long endTime;
	public final boolean failed;
	
	NetworkMetrics(final NetworkMetricsBuilder builder) {
		this.url = builder.url;
		this.method = builder.method;
		this.statusCode = builder.statusCode;
		this.contentType = builder.contentType;
		this.contentLength = builder.contentLength;
		this.requestLength = builder.requestLength;
		this.requestStartTime = builder.requestStartTime;
		this.responseStartTime = builder.responseStartTime;
		this.endTime = builder.endTime;
		this.failed = builder.failed;
	}
	
}
