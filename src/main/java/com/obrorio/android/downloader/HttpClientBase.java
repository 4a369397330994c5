/*
 * Performs one HTTP GET per call through Apache DefaultHttpClient. Headers and a connection
 * timeout are configured beforehand, and the response body is returned as a stream that the caller
 * must close. get and abort synchronize on the instance, so an abort either stops a get before its
 * request exists or reaches the request it built. The status code and headers of the last
 * completed get are kept for getResponseCode and getResponseHeader, which throw until a get has
 * succeeded.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloader implementation wrapping ApacheHttpClient
 */
public class HttpClientBase implements com.obrorio.android.downloader.HttpClient {

    /**
     * The request of the most recent get; abort() cancels it through this field.
     */
    private HttpGet request;
    /**
     * Header values keyed by name; adding the same key again replaces the earlier value, so each
     * header is sent once.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private Long timeoutMsecs;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Nothing in this class clears the flag, so after abort() every later get throws
     * DownloadAbortedException.
     */
    private AtomicBoolean isAborted = new AtomicBoolean(false);
    private Integer responseCode;
    private Header[] responseHeaders;

    @Override
    public void addRequestHeader(String key, String value) {
        // Headers are copied into the request only when get runs, so changes made later affect
        // only later calls.
        headers.put(key, value);
        logger.d("addRequestHeader");
        logger.v(key, value);
    }

    @Override
    public void removeRequestHeader(String key) {
        headers.remove(key);
        logger.v("delete header", key);
    }

    @Override
    public void setHttpTimeout(long timeoutMsecs) {
        this.timeoutMsecs = timeoutMsecs;
        logger.d("setHttpTimeout");
        logger.v("timeout", timeoutMsecs);
    }

    /**
     * Gets the content of given URL as a stream. Remember to close the stream when you are done
     * using it
     *
     * @param url url to download from
     * @return stream of the content downloaded from given url
     */
    @Override
    public InputStream get(String url) throws DownloadAbortedException, IOException {
        logger.d("get");
        logger.v("url", url);
        // Checking the abort flag and creating the request under the same lock as abort() ensures
        // an abort either happens first and makes this call throw, or happens after and finds this
        // request to cancel.
        synchronized (this) {
            if (isAborted.get()) throw new DownloadAbortedException("aborted");
            request = new HttpGet(url);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }

        org.apache.http.client.HttpClient client = new DefaultHttpClient();
        // Only the connection timeout is applied; a null or non-positive value leaves the client's
        // defaults in place.
        if (timeoutMsecs != null && timeoutMsecs > 0) {
            HttpParams httpParameters = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, (int) (long) timeoutMsecs);
        }

        InputStream stream = null;
        HttpResponse response;
        try {
            response = client.execute(request);

            HttpEntity entity = response.getEntity();
            // The stream is wrapped so that closing it also consumes the response entity. The
            // caller owns the returned stream and must close it. A response without a body gives
            // an empty stream.
            stream = new ShutdownOnCloseStream(entity != null ? entity.getContent()
                    : new ByteArrayInputStream(new byte[0]), response);
            // Headers and status are stored only on success, so a failed get leaves the values
            // from the previous successful call.
            responseHeaders = response.getAllHeaders();
            responseCode = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            //close stream if needed
            if (stream != null) {
                Utils.safeClose(stream);
            }
            //if aborted, report the abort instead of the I/O error
            if (isAborted.get()) {
                logger.d("aborted, close the stream");
                throw new DownloadAbortedException(e);
            }
            throw e;
        }
        return stream;
    }

    @Override
    public synchronized void abort() {
        logger.d("abort");
        isAborted.set(true);
        if (request != null) {
            logger.d("abort the request");
            request.abort();
        }
    }

    @Override
    public int getResponseCode() {
        // Throws until a get has completed without error.
        if (responseCode == null) {
            throw new IllegalStateException("must be called after get");
        }
        return responseCode;
    }

    @Override
    public String getResponseHeader(String key) {
        if (responseHeaders == null) {
            throw new IllegalStateException("must be called after get");
        }
        // Names are matched with case-sensitive equals and the first match wins, so asking for
        // "content-type" misses a header sent as "Content-Type"; null means no such header.
        for (Header header : responseHeaders) {
            if (header.getName().equals(key)) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Wraps a response stream so that closing it also consumes the response entity,
     * releasing the resources held by the response.
     */
    private static class ShutdownOnCloseStream extends InputStream {

        /**
         * All read, skip, mark and reset calls are delegated here unchanged; only close adds
         * behaviour.
         */
        private final InputStream stream;
        private final HttpResponse response;

        public ShutdownOnCloseStream(InputStream stream, HttpResponse response) {
            this.stream = stream;
            this.response = response;
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public void mark(int readlimit) {
            stream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return stream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return stream.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            return stream.read(buffer, byteOffset, byteCount);
        }

        @Override
        public synchronized void reset() throws IOException {
            stream.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return stream.skip(byteCount);
        }

        @Override
        public void close() throws IOException {
            // The entity is consumed in finally, so it is released even when closing the inner
            // stream throws. That exception still propagates, while an IOException from consuming
            // is dropped.
            try {
                stream.close();
            }finally{
                //release the response entity
                try {
                    if(response.getEntity() != null){
                       response.getEntity().consumeContent();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }
}
