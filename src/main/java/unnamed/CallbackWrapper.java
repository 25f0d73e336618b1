package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Forwards failure and response to the delegate unchanged, on whichever thread OkHttp invokes the
 * callback.
 */
public class CallbackWrapper implements Callback{
	private final Callback delegate;
	private final MetricsListener listener;
    private final NetworkMetricsBuilder metricBuilder;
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
        delegate.onFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        delegate.onResponse(call, response);
    }
}
