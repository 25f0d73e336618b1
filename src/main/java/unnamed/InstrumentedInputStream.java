package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the response bytes read or skipped. At end of stream or close, the count becomes the
 * content length, the end time is recorded and the metrics are reported, once for the builder. A
 * read error is reported as a failure, then rethrown. Mark and reset are not supported.
 */
class InstrumentedInputStream extends InputStream {
	
	private final InputStream inputStream;
	private final NetworkMetricsBuilder metricBuilder;
	private final MetricsListener listener;
	private final Timer timer;
	private long bytesRead = 0L;
	
	public InstrumentedInputStream(InputStream inputStream, NetworkMetricsBuilder metricBuilder,
			MetricsListener listener, Timer timer) {
		this.inputStream = inputStream;
		this.metricBuilder = metricBuilder;
		this.listener = listener;
		this.timer = timer;
	}
	
	@Override
	public int read() throws IOException {
		int value;
		try {
			value = inputStream.read();
		} catch (IOException e) {
			reportError();
			throw e;
		}
		if (value == -1) {
			finish();
		} else {
			bytesRead++;
		}
		return value;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count;
		try {
			count = inputStream.read(buffer, offset, length);
		} catch (IOException e) {
			reportError();
			throw e;
		}
		if (count == -1) {
			finish();
		} else {
			bytesRead += count;
		}
		return count;
	}
	
	@Override
	public long skip(long count) throws IOException {
		long skipped;
		try {
			skipped = inputStream.skip(count);
		} catch (IOException e) {
			reportError();
			throw e;
		}
		bytesRead += skipped;
		return skipped;
	}
	
	@Override
	public int available() throws IOException {
		try {
			return inputStream.available();
		} catch (IOException e) {
			reportError();
			throw e;
		}
	}
	
	@Override
	public void close() throws IOException {
		finish();
		try {
			inputStream.close();
		} catch (IOException e) {
			reportError();
			throw e;
		}
	}
	
	/**
	 * As ConnectionWrapper's finish: length and end time are always overwritten, the report is
	 * sent only if nothing was reported yet.
	 */
	private void finish() {
		metricBuilder.setContentLength(bytesRead);
		metricBuilder.setEndTime(timer.getElapsedTime());
		if (!metricBuilder.isFinished()) {
			if (listener != null) {
				listener.onMetrics(metricBuilder.build());
			}
			metricBuilder.finish();
		}
	}
	
	private void reportError() {
		metricBuilder.setEndTime(timer.getElapsedTime());
		NetworkMetricsUtil.reportError(metricBuilder, listener);
	}
	
}
