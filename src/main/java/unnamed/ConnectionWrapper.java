/*
 * Mirrors the HttpURLConnection API and records metrics for one request in a shared
 * NetworkMetricsBuilder. The first call that touches the request or response runs prepareRequest,
 * which starts the timer and stamps the start time and method; status-line calls also stamp the
 * response start once. An IOException from the connection sets the end time, goes to
 * NetworkMetricsUtil.reportError and is rethrown. Bodies are handed out as instrumented streams
 * sharing the same builder, listener and timer, while non-stream content and finish report
 * directly, guarded by isFinished so these two paths report at most once between them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

class ConnectionWrapper {
	
	/**
	 * -1 marks "not yet started"; prepareRequest replaces it once, so later calls keep the first
	 * start time.
	 */
	private long requestStartTime = -1L;
	/**
	 * Elapsed time at the first getResponseCode or getResponseMessage call, or -1 until then.
	 */
	private long responseStartTime = -1L;
	private final HttpURLConnection connection;
    private final NetworkMetricsBuilder metricBuilder;
    private final MetricsListener listener;
    private final Timer timer;
	
	public ConnectionWrapper(HttpURLConnection connection, MetricsListener listener,  Timer timer,  NetworkMetricsBuilder metricBuilder){
  		this.connection = connection;
		this.metricBuilder = metricBuilder;
      	this.listener = listener;
      	this.timer = timer;
    	// The URL is recorded at construction, before any request work, so even a failure on the
    	// first call is reported with it.
    	this.metricBuilder.setUrl(this.connection.getURL().toString());
    }
	
	/**
	 * Runs its body only on the first call. The method falls back to POST when output is enabled
	 * and GET otherwise, for when the connection reports no method. Example: getRequestMethod()
	 * null and getDoOutput() true records POST.
	 */
	private void prepareRequest() {
        if (requestStartTime == -1L) {
          timer.start();
          requestStartTime = timer.getStartTime();
          metricBuilder.setRequestStartTime(requestStartTime);
          String method = getRequestMethod();
          if (method != null) {
            metricBuilder.setMethod(method);
          } else {
            if (getDoOutput()) {
              metricBuilder.setMethod("POST");
            } else {
              metricBuilder.setMethod("GET");
            }
          }
        }
    }

    /**
     * Request-side getters and setters pass straight through without prepareRequest, so
     * configuring the request never starts timing.
     */
    public Map<String, List<String>> getRequestProperties(){
    	return connection.getRequestProperties();
    }
    
    public URL getUrl(){
    	return connection.getURL();
    }

    public boolean isUseCaches(){
    	return connection.getUseCaches();
    }

    public boolean isUsingProxy(){
    	return connection.usingProxy();
    }
    
    /**
     * Header readers run prepareRequest first, so reading any response data records start time and
     * method even if connect was never called.
     */
    public int getHeaderFieldInt(String name, int Default) {
        prepareRequest();
        return connection.getHeaderFieldInt(name, Default);
      }
    
    public long getHeaderFieldDate(String name, long Default) {
        prepareRequest();
        return connection.getHeaderFieldDate(name, Default);
      }
    
    public Object getContentWithTypes(Class[] types) throws IOException {
    	  prepareRequest();
    	  // The status code is read before the content, which makes the connection send the
    	  // request and read the status line first.
    	  metricBuilder.setStatusCode(connection.getResponseCode());
    	  Object content;
    	  try {
    	    content = connection.getContent(types);
    	  } catch (IOException e) {
            metricBuilder.setEndTime(timer.getElapsedTime());
    	    // reportError receives the builder with its end time already set; the exception is
    	    // then rethrown unchanged to the caller.
    	    NetworkMetricsUtil.reportError(metricBuilder, listener);
    	    throw e;
    	  }

    	  // Stream content gets its content type now and is wrapped with the same builder,
    	  // listener and timer; content length and end time are not set here for streams.
    	  if (content instanceof InputStream) {
    	    metricBuilder.setContentType(connection.getContentType());
    	    content = new InstrumentedInputStream((InputStream) content, metricBuilder, listener, timer);
    	  } else {
            metricBuilder.setContentType(connection.getContentType());
            metricBuilder.setContentLength(connection.getContentLength());
            metricBuilder.setEndTime(timer.getElapsedTime());

            // isFinished and finish make reporting one-shot. Example: a String body reports here,
            // and a later finish() only updates the end time, skips the listener and disconnects.
            if (!metricBuilder.isFinished()) {
              if (listener != null) {
                listener.onMetrics(metricBuilder.build());
              }
              metricBuilder.finish();
            }
          }
    	  
    	  return content;
    }
    
    public String getHeaderFieldByIndex(int pos){
    	prepareRequest();
    	return connection.getHeaderField(pos);
    }
    
    public String getHeaderFieldByName(String name){
    	prepareRequest();
    	return connection.getHeaderField(name);
    }
    
    /**
     * Starts the request through prepareRequest, as the getters do.
     */
    public void connect() throws IOException{
    	  prepareRequest();
    	  
    	  try {
	          connection.connect();
	        } catch (IOException e) {
	          metricBuilder.setEndTime(timer.getElapsedTime());
	          NetworkMetricsUtil.reportError(metricBuilder, listener);
	          throw e;
	        }
    }

	
    public void setFixedLengthStreamingLength(long len){
    	connection.setFixedLengthStreamingMode(len);
    }

    public void addRequestProperty(String key, String value){
    	connection.addRequestProperty(key, value);
    }

    public void setAllowUserInteraction(boolean newvalue){
    	connection.setAllowUserInteraction(newvalue);
    }

    public long getHeaderFieldLong(String name, long def){
    	prepareRequest();
    	return connection.getHeaderFieldLong(name, def);
    }

    public String getHeaderFieldKey(int pos){
    	prepareRequest();
    	return connection.getHeaderFieldKey(pos);
    }

    public String getRequestPropertyValue(String key){
    	return connection.getRequestProperty(key);
    }
    
    /**
     * Sets the end time even when metrics were already reported, reports only if not yet finished,
     * and disconnects in every case.
     */
    public void finish(){
    	metricBuilder.setEndTime(timer.getElapsedTime());
    	if (!metricBuilder.isFinished()) {
            if (listener != null) {
              listener.onMetrics(metricBuilder.build());
            }
            metricBuilder.finish();
          }
    	connection.disconnect();
    }

    public void setIfModifiedSince(long newValue){
    	connection.setIfModifiedSince(newValue);
    }

    public void setRequestProperty(String key, String value){
    	connection.setRequestProperty(key, value);
    }

    public void setDefaultUseCaches(boolean defusecaches){
    	connection.setDefaultUseCaches(defusecaches);
    }

    /**
     * Same flow as getContentWithTypes without a type list, with the same stream and non-stream
     * branches.
     */
    public Object getContent() throws IOException{
    	prepareRequest();
    	metricBuilder.setStatusCode(connection.getResponseCode());
    	Object content;
    	try {
    		content = connection.getContent();
    	} catch (IOException e) {
    		metricBuilder.setEndTime(timer.getElapsedTime());
    		NetworkMetricsUtil.reportError(metricBuilder, listener);
    	    throw e;
    	}
    	
       	if (content instanceof InputStream) {
       		metricBuilder.setContentType(connection.getContentType());
       		content = new InstrumentedInputStream((InputStream) content, metricBuilder, listener, timer);
       	} else {
       		metricBuilder.setContentType(connection.getContentType());
       		metricBuilder.setContentLength(connection.getContentLength());
       		metricBuilder.setEndTime(timer.getElapsedTime());
       		
       		if (!metricBuilder.isFinished()) {
       			if (listener != null) {
       				listener.onMetrics(metricBuilder.build());
       			}
          	metricBuilder.finish();
       	}
       }
       	
    	return content;
    }

    public void setChunkedStreamingMode(int value){
    	connection.setChunkedStreamingMode(value);
    }

    public void setRequestMethod(String method) throws ProtocolException{
    	connection.setRequestMethod(method);
    }

    public void setDoInput(boolean doinput){
    	connection.setDoInput(doinput);
    }

    public InputStream getInputStream() throws IOException{
    	prepareRequest();
    	// Status and content type are recorded before the body stream is opened, so if opening it
    	// fails those values go out with the error report.
    	metricBuilder.setStatusCode(connection.getResponseCode());
    	metricBuilder.setContentType(connection.getContentType());
    	InputStream inputStream;

   		try {
      		inputStream = connection.getInputStream();
    	} catch (IOException e) {
    		metricBuilder.setEndTime(timer.getElapsedTime());
      		NetworkMetricsUtil.reportError(metricBuilder, listener);
    		throw e;
    	}
    	
    	// Unlike the non-stream branch of getContent, no content length is set before wrapping.
    	return new InstrumentedInputStream(inputStream, metricBuilder, listener, timer);
    }

    public void  setConnectTimeout(int timeoutMillis){
    	connection.setConnectTimeout(timeoutMillis);
    }

    public void setDoOutput(boolean dooutput){
    	connection.setDoOutput(dooutput);
    }
    
    public long getLastModified(){
    	prepareRequest();
    	return connection.getLastModified();
    }

    /**
     * int overload of setFixedLengthStreamingMode; setFixedLengthStreamingLength passes a long.
     */
    public void setFixedLengthStreamingSize(int contentLength){
    	connection.setFixedLengthStreamingMode(contentLength);
    }

    public void setInstanceFollowRedirects(boolean followRedirects){
    	connection.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * Equality and hash code both come from the wrapped connection, so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj){
    	return connection.equals(obj);
    }

    /**
     * Does not call prepareRequest, so opening the request body neither starts the timer nor
     * records the method. InstrumentedOutputStream takes the timer before the listener, the
     * reverse of InstrumentedInputStream's argument order.
     */
    public OutputStream getOutputStream() throws IOException{
      try {
          return new InstrumentedOutputStream(
              connection.getOutputStream(),
              metricBuilder,
              timer,
              listener);
        } catch (IOException e) {
          metricBuilder.setEndTime(timer.getElapsedTime());
          NetworkMetricsUtil.reportError(metricBuilder, listener);
          throw e;
        }
    }

    public void setReadTimeout(int timeoutMillis){
    	connection.setReadTimeout(timeoutMillis);
    }

    public void setUseCaches(boolean newvalue){
    	connection.setUseCaches(newvalue);
    }

    /**
     * No prepareRequest here either; only the IOException path touches the metrics.
     */
    public Permission getPermission() throws IOException{
    	try {
            return connection.getPermission();
          } catch (IOException e) {
            metricBuilder.setEndTime(timer.getElapsedTime());
            NetworkMetricsUtil.reportError(metricBuilder, listener);
            throw e;
          }
    }
    
    public int getResponseCode() throws IOException {
        prepareRequest();
        // Only the first status-line call records the response start; a later getResponseMessage
        // keeps that value.
        if (responseStartTime == -1L) {
          responseStartTime = timer.getElapsedTime();
          metricBuilder.setResponseStartTime(responseStartTime);
        }
        try {
          return connection.getResponseCode();
        } catch (IOException e) {
          metricBuilder.setEndTime(timer.getElapsedTime());
          NetworkMetricsUtil.reportError(metricBuilder, listener);
          throw e;
        }
      }
    
    @Override
    public int hashCode() {
        return connection.hashCode();
      }

    public String getResponseMessage() throws IOException {
        prepareRequest();
        if (responseStartTime == -1L) {
          responseStartTime = timer.getElapsedTime();
          metricBuilder.setResponseStartTime(responseStartTime);
        }
        try {
          return connection.getResponseMessage();
        } catch (IOException e) {
          metricBuilder.setEndTime(timer.getElapsedTime());
          NetworkMetricsUtil.reportError(metricBuilder, listener);
          throw e;
        }
    }
      
    public long getExpiration(){
    	prepareRequest();
    	return connection.getExpiration();
    }

    public Map<String, List<String>> getHeaderFields(){
    	prepareRequest();
    	return connection.getHeaderFields();
    }

    public String getContentEncoding(){
    	prepareRequest();
    	return connection.getContentEncoding();
    }

    public int getContentLength(){
    	prepareRequest();
    	return connection.getContentLength();
    }

    public long getContentLengthLong(){
    	prepareRequest();
    	return connection.getContentLengthLong();
    }

    public String getContentType(){
    	prepareRequest();
    	return connection.getContentType();
    }

    public long getDate(){
    	prepareRequest();
    	return connection.getDate();
    }

    public boolean isAllowUserInteraction(){
    	return connection.getAllowUserInteraction();
    }

    public int getConnectTimeout(){
    	return connection.getConnectTimeout();
    }

    public boolean getDefaultUseCaches(){
    	return connection.getDefaultUseCaches();
    }

    public boolean getDoInput(){
    	return connection.getDoInput();
    }
    
    @Override
    public String toString(){ return connection.toString(); }

    public boolean getDoOutput(){
    	return connection.getDoOutput();
    }

    /**
     * When the connection has no error stream the null is returned as is, without wrapping.
     */
    public InputStream	getErrorStream(){
    	InputStream inputStream = connection.getErrorStream();
    	
    	if(inputStream != null){
    		return new InstrumentedInputStream(inputStream, metricBuilder, listener, timer);
    	}  

    	return inputStream;
    }

    public long getIfModifiedSince(){
    	return connection.getIfModifiedSince();
    }

    public boolean getInstanceFollowRedirects(){
    	return connection.getInstanceFollowRedirects();
    }

    public int getReadTimeout(){
    	return connection.getReadTimeout();
    }

    public String getRequestMethod(){
    	return connection.getRequestMethod();
    }
					
}
