package de.melrato.sbm.Networking;

import android.util.Log;
import android.util.Pair;

import de.ralnonor.supportlibrary.log.NLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Static wrapper around one shared DefaultHttpClient. The request methods are synchronized on the
 * class, so only one request runs at a time and none sees the client swapped mid-call.
 */
public class HttpClient {

    public static final String TAG = HttpClient.class.getName();
    private static DefaultHttpClient httpclient;
    private static final int timeoutConnection = 5000;
    private static final int timeoutSocket = 5000;


    /**
     * Replaces the shared client with a new one, shutting down the previous instance and the
     * connections it held. Both limits are 5000 ms: one for opening the connection, one for each
     * socket read.
     */
    public static void initHttpClient() {
        if (httpclient != null) {
            httpclient.getConnectionManager().shutdown();
        }
        // create and initialize HTTP parameters
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

// create an HTTP client with the given parameters
        httpclient = new DefaultHttpClient(params);
    }

    /**
     * Posts HTTP URL request to the server
     *
     * @param url url
     * @param vars body
     * @return server response
     */
    public static synchronized String post(String url, Pair<String, String>... vars) {
        // Lazy creation, so callers need not call initHttpClient first.
        if (httpclient == null) {
            initHttpClient();
        }
        String result = null;

        HttpPost httppost = new HttpPost(url);

        // With no vars the list stays empty and the request goes out with no body.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (Pair<String, String> item : vars) {
            nvps.add(new BasicNameValuePair(item.first, item.second));
        }

        try {
            // if we have got any body parameters set them
            if (0 != nvps.size()) {
                // Form-encodes the pairs as UTF-8, e.g. ("a","1"),("b","x y") becomes a=1&b=x+y.
                httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            }

            HttpResponse response = httpclient.execute(httppost);
            if (null != response) {
                // Get hold of the response entity
                HttpEntity entity = response.getEntity();
                // If the response does not enclose an entity, there is no need
                // to worry about connection release

                if (entity != null) {
                    InputStream instream = entity.getContent();
                    // convertStreamToString already closes the stream; the close below runs a
                    // second time on the same stream.
                    result = convertStreamToString(instream);

                    // Closing the input stream will trigger connection release
                    if (null != instream) {
                        instream.close();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // After any failure the shared client is rebuilt so the next post starts with a fresh
            // connection manager. Null is then returned.
            initHttpClient();
            Log.w(TAG, "UnsupportedEncodingException", e);
        } catch (ClientProtocolException e) {
            initHttpClient();
            Log.w(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
            initHttpClient();
            Log.w(TAG, "IOException", e);
        }

        return result;
    }

    /**
     * Sends an HTTP GET request to the server
     *
     * @param url url
     * @return server response
     */
    public static synchronized String get(String url) {
        // Unlike post, this method leaves the shared client in place after an exception.
        if (httpclient == null) {
            initHttpClient();
        }
        String result = null;

        // Null url returns null before any request, since HttpGet cannot be built from it.
        if (null == url) {
            return null;
        }

        HttpGet httpget = new HttpGet(url);

        if (null != httpget) {

            try {
                HttpResponse response = httpclient.execute(httpget);
                if (null != response) {

                    // Get hold of the response entity
                    HttpEntity entity = response.getEntity();
                    // If the response does not enclose an entity, there is no need
                    // to worry about connection release

                    if (entity != null) {
                        InputStream instream = entity.getContent();
                        result = convertStreamToString(instream);

                        // Closing the input stream will trigger connection release
                        if (null != instream) {
                            instream.close();
                        }

                    }
                }

            } catch (ClientProtocolException e) {
                Log.w(TAG, "ClientProtocolException", e);
            } catch (IOException e) {
                Log.w(TAG, "IOException", e);
            }
        }

        return result;
    }



    /**
     * Returns null for a null or blank url, on any failure, or when the response has no entity.
     * Otherwise it returns the status line paired with the body text.
     */
    public static synchronized Pair<StatusLine, String> GETWithStatus(String url) {
        if (httpclient == null) {
            initHttpClient();
        }
        Pair<StatusLine, String> result = null;

        if (null == url || url.trim().equals("")) {
            return null;
        }

        HttpGet httpget;
        try {
            httpget = new HttpGet(url);
        } catch (IllegalArgumentException e) {
            NLog.w(TAG, "IllegalArgumentException in url:" + url);
            return null;
        }
        if (null != httpget) {
            try {
                HttpResponse response = httpclient.execute(httpget);
                if (null != response) {
                    // Get hold of the response entity
                    HttpEntity entity = response.getEntity();
                    // If the response does not enclose an entity, there is no need
                    // to worry about connection release

                    if (entity != null) {
                        InputStream instream = entity.getContent();
                        result = new Pair<StatusLine, String>(response.getStatusLine(), convertStreamToString(instream));

                        // Closing the input stream will trigger connection release
                        if (null != instream) {
                            instream.close();
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                NLog.w(TAG, "ClientProtocolException", e);
            } catch (IOException e) {
                NLog.w(TAG, "IOException", e);
            } catch (IllegalArgumentException e) {
                NLog.w(TAG, "IllegalArgumentException in url:" + url);
            }

        }

        return result;
    }

    /**
     * Sends an HTTP GET request to the server
     *
     * @param url url
     * @param basicAuth basic auth header
     * @return server response
     */
    public static synchronized Pair<StatusLine, String> GETWithStatus(String url, Header basicAuth) {

        if (httpclient == null) {
            initHttpClient();
        }

        Pair<StatusLine, String> result = null;

        if (null == url) {
            return null;
        }

        HttpGet httpget = new HttpGet(url);

        if (null != basicAuth) {
            httpget.addHeader(basicAuth);
        }

        if (null != httpget) {
            try {
                HttpResponse response = httpclient.execute(httpget);
                if (null != response) {

                    // Get hold of the response entity
                    HttpEntity entity = response.getEntity();
                    // If the response does not enclose an entity, there is no need
                    // to worry about connection release

                    if (entity != null) {
                        InputStream instream = entity.getContent();
                        result = new Pair<StatusLine, String>(response.getStatusLine(), convertStreamToString(instream));

                        // Closing the input stream will trigger connection release
                        if (null != instream) {
                            instream.close();
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                Log.w(TAG, "ClientProtocolException", e);
            } catch (IOException e) {
                Log.w(TAG, "IOException", e);
            }

        }

        return result;
    }


    /**
     * Converts http response to a string
     *
     * @param is input stream
     * @return input stream converted to a string, or null when reading it failed
     */
    public static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // a body cut short is no answer
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Performs a GET, then resolves the target host's name to an IP address. The body is not read;
     * the pair holds the status line and the address text.
     */
    public static synchronized Pair<StatusLine, String> resolveDNS(String url) {
        if (httpclient == null) {
            initHttpClient();
        }
        Pair<StatusLine, String> result = null;

        if (null == url) {
            return null;
        }

        HttpGet httpget = new HttpGet(url);
        // Holds the context after execution so that the target host can be read from its
        // attribute.
        HttpContext localContext = new BasicHttpContext();

        if (null != httpget) {
            try {


                HttpResponse response = httpclient.execute(httpget, localContext);
                if (null != response) {
                    // Get hold of the response entity
                    HttpEntity entity = response.getEntity();
                    // If the response does not enclose an entity, there is no need
                    // to worry about connection release

                    if (entity != null) {
                        InputStream instream = entity.getContent();
                        HttpHost currentHost = (HttpHost) localContext.getAttribute("http.target_host");
                        // getByName does a DNS lookup; UnknownHostException is an IOException and
                        // yields null.
                        InetAddress address = InetAddress.getByName(currentHost.getHostName());


                        result = new Pair<StatusLine, String>(response.getStatusLine(), address.getHostAddress());

                        // Closing the input stream will trigger connection release
                        if (null != instream) {
                            instream.close();
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                Log.d(TAG, "ClientProtocolException", e);
            } catch (IOException e) {
                Log.d(TAG, "IOException", e);
            }

        }

        return result;
    }
}
