/*
 * Fetches a URL over Apache HttpClient and returns the response body as a String, or "" when
 * anything fails. get builds a StreamReader, whose constructor does the whole request: it executes
 * the GET, starts a worker thread that reads the entity into memory, and waits for that thread
 * until the deadline. If the worker is still running then, the constructor closes the stream. get
 * reads mReady and mResult only after the constructor has returned. post reads its response line
 * by line on the calling thread, with no separate read deadline.
 */
package ru.meldato.experiment.ie1;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest {

    /**
     * Default timeout in milliseconds (20 seconds), used by the one-argument get and post.
     */
    static final int sHttpRequestTimeout = 20000;
    static final String sEndl = System.getProperty("line.separator");

    /**
     * Holds the outcome of one GET. All the work runs inside the constructor, so a caller sees
     * settled fields once construction returns. mReady is true only when the worker finished by
     * itself and produced a non-null mResult.
     */
    static class StreamReader {
        public boolean mReady = false;
        public boolean mRunning = true;
        public long mStartTimeMillis = 0;
        public long mMaxTimeMillis = 0;
        public String mResult = null;
        public String mError = null;
        InputStream mStream = null;
        /**
         * Reads until end of stream or until mMaxTimeMillis has passed. A blocking read is checked
         * against the deadline only after it returns, so a stalled read is bounded by the
         * constructor's join timeout and stream close, not by this loop.
         */
        Thread mWorker = new Thread() {
            @Override
            public void run() {
                try {
                    final byte[] buffer = new byte[1024];
                    boolean ok = false;
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    while (!ok && System.currentTimeMillis() < mMaxTimeMillis) {
                        final int readResult = mStream.read(buffer, 0, buffer.length);
                        if (readResult == -1) {
                            ok = true;
                            continue;
                        }

                        // The bytes are decoded together at the end, so a multi-byte UTF-8
                        // character split across two chunks stays whole.
                        body.write(buffer, 0, readResult);
                    }

                    // Only a body read through to end of stream becomes mResult. An exit on the
                    // deadline leaves mResult null, so the constructor reports not ready.
                    if (ok) {
                        mResult = body.toString("UTF-8");
                    }
                } catch (Exception e) {
                    // Any exception from the read ends the worker with mError set and mResult
                    // still null.
                    mError = e.getMessage();
                    Utils.log("HttpRequest::StreamReader::Thread: Exception "+e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        /**
         * The connect timeout, the socket timeout and the read deadline use the same timeoutMillis.
         * Time spent in execute counts against the read deadline, because mMaxTimeMillis is set
         * first.
         */
        StreamReader(String url, long timeoutMillis) throws Exception {
            mStartTimeMillis = System.currentTimeMillis();
            mMaxTimeMillis = mStartTimeMillis+timeoutMillis;

            URL urlObj = new URL(url);
            HttpGet httpGet = new HttpGet(urlObj.toURI());
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, (int)timeoutMillis);
            HttpConnectionParams.setSoTimeout(httpParams, (int)timeoutMillis);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            mStream = httpEntity.getContent();

            mWorker.start();
            // Time left after execute, raised to at least 100 ms so the worker gets a short chance
            // even when execute used up the budget. Example: with a timeout of 20000 and execute
            // taking 19950 ms, 50 remains, which becomes 100.
            long timeAvailable = mMaxTimeMillis-System.currentTimeMillis();
            final long minimalTimeOut = 100;
            if (timeAvailable < minimalTimeOut) {
                timeAvailable = minimalTimeOut;
            }
            mWorker.join(timeAvailable);

            // The worker outlived the deadline, so the stream is closed under it and the result is
            // treated as not ready.
            if (mWorker.isAlive()) {
                mStream.close();
                mReady = false;
            } else if (mResult == null ) {
                mReady = false;
            } else {
                mReady = true;
            }

            // Gives the worker up to one more second to exit after the close. If it is still
            // running, a log line is the only record and the thread is left running.
            mWorker.join(1000);
            if( mWorker.isAlive() )
            {
                Utils.log("ERROR in HttpRequest::StreamReader::Thread can't finish worker thread");
            }

            mRunning = false;
        }
    }

    public static String get(String url) {
        return get(url, sHttpRequestTimeout);
    }

    /**
     * timeOut is in milliseconds. Returns "" when the reader is not ready or throws. It logs the
     * url, the data and the elapsed seconds against the limit; for example, 20000 logs "limit:
     * 20.0".
     */
    public static String get(String url, int timeOut) {
        final double timeStart = System.currentTimeMillis()/1000.0;
        String data = "";
        try {
            StreamReader reader = new StreamReader(url, timeOut);
            if (reader.mReady) {
                data = reader.mResult;
            }
        } catch (Exception e) {
            Utils.log("HttpRequest::get Exception "+e.getMessage());
            e.printStackTrace();
        }
        final double timeFin = System.currentTimeMillis()/1000.0;

        Utils.log("HttpRequest::get");
        Utils.log("url: "+url);
        Utils.log("data: "+data);
        Utils.log("time: "+String.valueOf(timeFin-timeStart)+" limit: "+String.valueOf(timeOut/1000.0));
        return data;
    }

    public static String post(String url) {
        return post(url, sHttpRequestTimeout);
    }

    /**
     * timeOut is the connect and socket timeout. Every line of the body gets the platform line
     * separator appended, including the last one.
     */
    public static String post(String url, int timeOut) {
        String result = "";
        try {
            // The POST is sent with no entity; only the URL carries data.
            final HttpPost httpPostReq = new HttpPost(url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeOut);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeOut);
            HttpResponse httpResponse = httpClient.execute(httpPostReq);

            BufferedReader reader = null;
            try {
                // InputStreamReader here uses the platform default charset, whereas get decodes as
                // UTF-8.
                reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(sEndl);
                }
                result = sb.toString();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a timeout or a read error part way through, leaves result as
            // "".
            e.printStackTrace();
        }
        return result;
    }
}
