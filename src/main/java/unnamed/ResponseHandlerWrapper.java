/*
 * Wraps an Apache HttpClient ResponseHandler so that metrics for the response are built and
 * reported before the wrapped handler processes it.
 */
package unnamed;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class ResponseHandlerWrapper<T> implements ResponseHandler<T> {

  private final ResponseHandler<? extends T> delegate;
  private final Timer timer;
  private final NetworkMetricsBuilder metricBuilder;
  private final MetricsListener listener;

  public ResponseHandlerWrapper(ResponseHandler<? extends T> delegate,
      Timer timer,
      NetworkMetricsBuilder metricBuilder,
      MetricsListener listener) {
    this.delegate = delegate;
    this.timer = timer;
    this.metricBuilder = metricBuilder;
    this.listener = listener;
  }

  @Override
  public T handleResponse(HttpResponse response) throws IOException {
    // The end time is taken first, so the time the delegate spends handling the response is not
    // counted.
    metricBuilder.setEndTime(timer.getElapsedTime());
    metricBuilder.setStatusCode(response.getStatusLine().getStatusCode());
    Long contentLength = NetworkMetricsUtil.getContentLength(response);

    // Length and type are set only when NetworkMetricsUtil finds them; otherwise the builder keeps
    // whatever it already held.
    if (contentLength != null) {
      metricBuilder.setContentLength(contentLength.longValue());
    }

    String contentType = NetworkMetricsUtil.getContentType(response);
    if (contentType != null) {
      metricBuilder.setContentType(contentType);
    }

    NetworkMetrics metrics = metricBuilder.build();

    if (listener != null) {
      listener.onMetrics(metrics);
    }

    // Metrics are already delivered by now, so an exception thrown by the delegate is not reported
    // here.
    return delegate.handleResponse(response);
  }
}
