/*
 * Instruments one OkHttp asynchronous call. The wrapper fills its own NetworkMetricsBuilder with
 * the call's URL, method and caller-supplied start time. It then either reports an error with the
 * end time, or reports status, length and type. Only after that does it pass the call on to the
 * wrapped callback.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Forwards failure and response to the delegate unchanged, on whichever thread OkHttp invokes the
 * callback, after reporting the request's metrics to the listener.
 */
public class CallbackWrapper implements Callback{
	private final Callback delegate;
	private final MetricsListener listener;
    private final NetworkMetricsBuilder metricBuilder;
    /**
     * Supplied by the caller rather than read from the timer; the end time, by contrast, comes
     * from timer.getElapsedTime() when OkHttp calls back.
     */
    private final long requestStartTime;
    private final Timer timer;
    
    public CallbackWrapper(Callback delegate,  MetricsListener listener,  Timer timer,  long requestStartTime){
    	this.delegate = delegate;
        this.listener = listener;
        this.metricBuilder = new NetworkMetricsBuilder();
        this.requestStartTime = requestStartTime;
        this.timer = timer;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        recordRequest(call);
        metricBuilder.setEndTime(timer.getElapsedTime());
        NetworkMetricsUtil.reportError(metricBuilder, listener);
        delegate.onFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        metricBuilder.setEndTime(timer.getElapsedTime());
        recordRequest(call);
        metricBuilder.setStatusCode(response.code());
        // OkHttp hands a callback a response with a body; an unknown length stays -1, unrecorded.
        metricBuilder.setContentLength(response.body().contentLength());
        if (response.body().contentType() != null) {
            metricBuilder.setContentType(response.body().contentType().toString());
        }
        // The listener may be null here, in which case the metrics are simply dropped; the
        // delegate still runs either way.
        if (listener != null) {
            listener.onMetrics(metricBuilder.build());
        }
        delegate.onResponse(call, response);
    }

    private void recordRequest(Call call) {
        metricBuilder.setUrl(call.request().url().toString());
        metricBuilder.setMethod(call.request().method());
        metricBuilder.setRequestStartTime(requestStartTime);
    }
}
