/*
 * Sends HTTP requests over HttpURLConnection and returns each reply as a Response holding status
 * code, status text, headers and body text. GET calls append an optional query string to the URL
 * and send no body. POST, PUT, DELETE and caller-chosen methods all reach the public sendQuery,
 * which opens a connection with gzip request headers, writes the gzip-compressed UTF-8 body and
 * then reads the reply. The many overloads only fill in defaults: two-minute connect and read
 * timeouts and the "json" content type, which becomes "application/json". No state is shared
 * between calls; each call opens its own connection.
 */
package com.ibm.mce.sdk.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpHelper {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    private static final String TAG = "HttpHelper";

    /**
     * Used to encode request bodies into bytes and sent as the Accept-Charset value; it is not
     * used to decode replies.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Only a suffix: callers prepend "application/", so "json" yields the header value
     * "application/json".
     */
    public static final String CONTENT_TYPE_JSON = "json";

    public static final String METHOD_POST = "POST";

    public static final String METHOD_PUT = "PUT";
    
    public static final String METHOD_DELETE = "DELETE";
    
    public static final String REPLY_AFTER_HEADER = "Retry-After";

    /**
     * Milliseconds, so 2 * 60 * 1000 = 120000; the connect timeout below has the same value.
     */
    private static final int DEFAULT_READ_TIMEOUT = 2 * 60 * 1000;//2 minutes

    private static final int DEFAULT_CONNECT_TIMEOUT = 2 * 60 * 1000;//2 minutes

    public static Response get(String url, String jsonQuery, int connTimeout, int readTimeout, String contentType) throws IOException {
        // The query is appended as given, with no encoding: a url u and query "a=1" become u +
        // "?a=1"; a null or empty query leaves the url unchanged.
        if(jsonQuery != null && !jsonQuery.equals("")){
            url = url + "?" + jsonQuery;
        }
        Logger.d(TAG, "Server GET call:\nurl: " + url + "\naccept type: " + contentType);
        HttpURLConnection connection = createConnection(url, connTimeout, readTimeout);
        // The Accept value is built the same way as Content-Type on payload calls, for example
        // "application/json" for the default type.
        connection.addRequestProperty("Accept", "application/" + contentType);
        connection.setRequestProperty("Accept-Charset", CHARSET);
        connection.setRequestProperty("Accept-Encoding", CHARSET);
        // No body is written for GET; getResponse fires the request and blocks up to the connect
        // and read timeouts.
        Response resp = getResponse(connection);
        Logger.d(TAG, "Server GET response:\ncode: " + resp.getHttpResponseCode() + "\nmessage: "
                + resp.getHttpResponseMessage() + "\nresponse: " + resp.getResponseMessage());
        return resp;
    }

    public static Response get(String url, String jsonQuery) throws IOException {
        return HttpHelper.get(url, jsonQuery, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, CONTENT_TYPE_JSON);
    }
    
    public static Response get(String url) throws IOException {
        return HttpHelper.get(url, null, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, CONTENT_TYPE_JSON);
    }

    public static Response get(String url, int connTimeout, int readTimeout) throws IOException {
        return HttpHelper.get(url, null, connTimeout, readTimeout, CONTENT_TYPE_JSON);
    }

    public static Response post(String url, String query, String contentType, int connTimeout, int readTimeout) throws IOException {
        return HttpHelper.sendQuery(url, HttpHelper.METHOD_POST, query, contentType, connTimeout, readTimeout, null);
    }
    
    /**
     * With a null query the body stream is opened but nothing is written, so the request goes out
     * with an empty body while still declaring gzip Content-Encoding.
     */
    public static Response post(String url) throws IOException {
        return post(url, null, CONTENT_TYPE_JSON, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static Response postJson(String url, String jsonQuery, int connTimeout, int readTimeout) throws IOException {
        return HttpHelper.post(url, jsonQuery, CONTENT_TYPE_JSON, connTimeout, readTimeout);
    }

    public static Response postJson(String url, String jsonQuery) throws IOException {
        return HttpHelper.post(url, jsonQuery, CONTENT_TYPE_JSON, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static Response post(String url, String query, String contentType) throws IOException {
        return HttpHelper.post(url, query, contentType, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }
    
    public static Response put(String url, String query, String contentType, int connTimeout, int readTimeout) throws IOException {
        return HttpHelper.sendQuery(url, HttpHelper.METHOD_PUT, query, contentType, connTimeout, readTimeout, null);
    }
    
    public static Response put(String url) throws IOException {
        return put(url, null, CONTENT_TYPE_JSON, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static Response putJson(String url, String jsonQuery, int connTimeout, int readTimeout) throws IOException {
        return HttpHelper.put(url, jsonQuery, CONTENT_TYPE_JSON, connTimeout, readTimeout);
    }

    public static Response putJson(String url, String jsonQuery) throws IOException {
        return HttpHelper.put(url, jsonQuery, CONTENT_TYPE_JSON, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static Response put(String url, String query, String contentType) throws IOException {
        return HttpHelper.put(url, query, contentType, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }
    
    public static Response deleteJson(String url, String query, int connTimeout, int readTimeout) throws IOException {
        return HttpHelper.deleteQuerey(url, query, CONTENT_TYPE_JSON, connTimeout, readTimeout);
    }
    
    public static Response deleteJson(String url, String query) throws IOException {
        return HttpHelper.deleteQuerey(url, query, CONTENT_TYPE_JSON, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }
    
    public static Response deleteQuerey(String url, String query, String contentType, int connTimeout, int readTimeout) throws IOException {
        Logger.d(TAG, "Server DELETE call:\n" + "url: " + url + "\ncontent type: " + contentType + "\nquery: " + query);
    	String method = METHOD_DELETE;
    	// The map stays empty on newer SDKs, so createPayloadConnection adds no headers and DELETE
    	// is sent as the real method with the body.
    	Map<String, String> extraHeaders = new HashMap<String, String>();
    	Logger.d(TAG, "Using new delete query");
    	// On API 19 and below the delete is sent as a POST with a method override header
    	if (Build.VERSION.SDK_INT <= 19) {
    		method = METHOD_POST;
			extraHeaders.put("X-HTTP-Method-Override", METHOD_DELETE);
    	}
    	// When the method is downgraded to POST, the intended DELETE is conveyed only through the
    	// override header.
    	return sendQuery(url, method, query, contentType, connTimeout, readTimeout, extraHeaders);

    }
    
    /**
     * Any method string can be passed; HttpURLConnection.setRequestMethod throws
     * ProtocolException, an IOException, for a method it does not accept.
     */
    public static Response sendJson(String url, String method, String jsonQuery, int connTimeout, int readTimeout) throws IOException {
        return HttpHelper.sendQuery(url, method, jsonQuery, CONTENT_TYPE_JSON, connTimeout, readTimeout, null);
    }

    public static Response sendJson(String url, String method, String jsonQuery) throws IOException {
        return HttpHelper.sendQuery(url, method, jsonQuery, CONTENT_TYPE_JSON, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, null);
    }

    public static Response sendQuery(String url, String method, String query, String contentType, int connTimeout, int readTimeout, Map<String, String> extraHeaders) throws IOException {
        Logger.d(TAG, "Server call:\n" + "url: " + url + "\ncontent type: " + contentType + "\nmethod: " + method + "\nquery: "+ query);
        // All headers are set while the connection is still unopened; once the private sendQuery
        // calls getOutputStream the request line and headers can no longer change.
        HttpURLConnection connection = createPayloadConnection(url, connTimeout, readTimeout, contentType, extraHeaders);
        connection.setRequestMethod(method);
        Response resp = sendQuery(connection, query);
        Logger.d(TAG, "Server response:\ncode: " + resp.getHttpResponseCode() + "\nmessage: "
                + resp.getHttpResponseMessage() + "\nresponse: " + resp.getResponseMessage());
        return resp;
    }

    private static Response sendQuery(HttpURLConnection connection, String query) throws IOException {
        OutputStream output = null;
        try {
            // getOutputStream connects even when query is null, so every payload call sends a
            // request with some body, possibly empty.
            output = connection.getOutputStream();
            if (query != null) {
                // The body is always compressed to match the Content-Encoding header; even a
                // two-byte query such as "{}" grows past 18 bytes, since the gzip header and
                // trailer alone take 18.
                output.write(gzip(query.getBytes(CHARSET)));
            }
        } finally {
            // The body stream must be closed before the response is read; a failure while closing
            // is ignored so that the response can still be read.
            closeSilently(output);
        }
        return getResponse(connection); // Request is lazily fired whenever you need to get a response.
    }

    private static HttpURLConnection createPayloadConnection(String url, int connTimeout, int readTimeout, String contentType, Map<String, String> extraHeaders) throws IOException {
        HttpURLConnection connection = createConnection(url, connTimeout, readTimeout);
        connection.setRequestProperty("Accept-Charset", CHARSET);
        connection.setRequestProperty("Content-Type", "application/" + contentType);
        // Declares that the body is compressed; the private sendQuery relies on this by always
        // gzipping non-null bodies.
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        // Extra headers are applied last and setRequestProperty replaces earlier values, so an
        // extra header could override Content-Type or the encoding headers.
        if(null != extraHeaders) {
        	for(String headerName : extraHeaders.keySet()) {
        		connection.setRequestProperty(headerName, extraHeaders.get(headerName));
        	}
        }        
        // Needed for getOutputStream; without doOutput, HttpURLConnection refuses to hand out the
        // body stream.
        connection.setDoOutput(true);
        Logger.d(TAG, "Created connection for " + url);
        return connection;
    }

    private static HttpURLConnection createConnection(String url, int connTimeout, int readTimeout) throws IOException {
        // A malformed url throws MalformedURLException, an IOException; a URL whose connection is
        // not an HttpURLConnection fails the cast with ClassCastException instead.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connTimeout);
        return connection;
    }

    private static Response getResponse(HttpURLConnection connection) throws IOException {
        Response response = new Response();
        // The code is read first because it decides which stream the body is read from; this call
        // is what actually sends the request.
        response.setHttpResponseCode(connection.getResponseCode());
        response.setHttpResponseHeaders(connection.getHeaderFields());
        // Codes of 400 and up read the error stream, since HttpURLConnection.getInputStream throws
        // for them; for example 404 reads the error stream while 304 reads the normal stream.
        response.setResponseMessage(getResponseMessage(connection, response.getHttpResponseCode() >= 400));
        response.setHttpResponseMessage(connection.getResponseMessage());
        return response;
    }

    /**
     * readLine drops line terminators and the lines are appended with no separator, so a body
     * "a\nb" comes back as "ab".
     */
    private static String getResponseMessage(HttpURLConnection connection, boolean error) throws IOException {
        StringBuffer responseMsg = new StringBuffer();
        InputStream is;
        if (error) {
            is = connection.getErrorStream();
        } else {
            is = connection.getInputStream();
        }
        // An error answered without a body has no error stream.
        if (is == null) {
            // An empty string rather than null, so callers and the log line can use the body
            // without a null check.
            return "";
        }
        Logger.d(TAG, "Received response: " + connection.getContentEncoding());
        // The body is unzipped only when the server declares gzip, compared without regard to
        // case; any other encoding is read as plain text.
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            Logger.d(TAG, "Received gzip input from connection");
            is = new GZIPInputStream(is);
        } else {
            Logger.d(TAG, "Received non gzip input from connection");
        }
        // InputStreamReader is built without a charset, so decoding uses the platform default
        // rather than CHARSET; try-with-resources closes the reader and the underlying stream.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                responseMsg.append(inputLine);
            }
        }
        return responseMsg.toString();
    }

    /**
     * Close errors are swallowed so that a failing close does not prevent reading the response.
     */
    private static void closeSilently(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream baout = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(baout);
        out.write(data);
        out.flush();
        // close() finishes the gzip stream and writes its trailer, so toByteArray must come after
        // it; an empty input still yields a valid gzip stream of header plus trailer.
        out.close();
        return baout.toByteArray();
    }

    /**
     * Represents a response to a server call.
     */
    public static class Response {
        private Map<String, List<String>> httpResponseHeaders; // header name to its values
        private int httpResponseCode; // HTTP response code (200/404/500 etc)
        private String httpResponseMessage; // HTTP response message ("OK" etc)
        /**
         * Body text of the reply, an empty string when the server sent none; distinct from
         * httpResponseMessage, which holds the status text.
         */
        private String serverResponseMessage;

        /**
         * Used by getResponse, which fills every field through the setters.
         */
        public Response() {
        }

        /**
         * Sets only code and status text; headers and body stay null, so header lookups on such an
         * object need setHttpResponseHeaders first.
         */
        public Response(int httpResponseCode, String responseMessage) {
            this.httpResponseCode = httpResponseCode;
            this.setHttpResponseMessage(responseMessage);
        }

        Response(Map<String, List<String>> httpResponseHeaders, int httpResponseCode,
                String httpResponseMessage, String responseMessage) {
            this.setHttpResponseHeaders(httpResponseHeaders);
            this.setHttpResponseCode(httpResponseCode);
            this.setHttpResponseMessage(httpResponseMessage);
            this.setResponseMessage(responseMessage);
        }

        public String getHttpResponseMessage() {
            return httpResponseMessage;
        }

        public void setHttpResponseMessage(String httpResponseMessage) {
            this.httpResponseMessage = httpResponseMessage;
        }

        /**
         * Returns the values corresponding to the specified name of an HTTP header in the response.
         * 
         * @param headerName
         *            Name of the header to retrieve
         * @return a list of all the header values corresponding to the specified
         *         name, or null if no header with that name was returned
         */
        public List<String> getHttpResponseHeaderValues(String headerName) {
            // The header map must have been set, as getResponse does from getHeaderFields.
            return httpResponseHeaders.get(headerName);
        }

        /**
         * Returns the most recent value corresponding to the specified name of an HTTP header in the response.
         * 
         * @param headerName
         *            Name of the header to retrieve
         * @return a the most recent header value corresponding to the specified name, or null if no header with that name was returned
         */
        public String getHttpResponseHeaderValue(String headerName) {
            List<String> values = getHttpResponseHeaderValues(headerName);
            // Takes the last value in the list, for example "b" from ["a", "b"]; a missing header
            // or an empty list gives null.
            return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
        }

        public void setHttpResponseHeaders(Map<String, List<String>> httpResponseHeaders) {
            this.httpResponseHeaders = httpResponseHeaders;
        }

        public int getHttpResponseCode() {
            return httpResponseCode;
        }

        public void setHttpResponseCode(int httpResponseCode) {
            this.httpResponseCode = httpResponseCode;
        }      
        
        /**
         * Returns the body text read from the connection, not the HTTP status text.
         */
        public String getResponseMessage() {
            return serverResponseMessage;
        }

        public void setResponseMessage(String responseMessage) {
            this.serverResponseMessage = responseMessage;
        }
        
        @Override
        public String toString(){
        	 // Headers are left out; only code, status text and body are printed.
        	 return "httpResponseCode = " + httpResponseCode + 
        			" , httpResponseMessage = " + httpResponseMessage + 
        			" , serverResponseMessage = " + serverResponseMessage;
        }
    }
}
