/*
 * Downloads a URL with a fresh HttpClient per call and returns the body as a UTF-8 string, asking
 * for gzip and unwrapping it when the response says so. getBytes drains the stream into a byte
 * array that downloadString then decodes.
 */
package com.calnelio.framework.networking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebHelper {

    public static String downloadString(String url)
            throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);
        // Only a request; the server may still answer uncompressed, so decoding follows the
        // Content-Encoding header below.
        getRequest.addHeader("Accept-Encoding", "gzip");
        try {
            HttpResponse getResponse = client.execute(getRequest);
            // An error status fails the download instead of passing its error page on as content.
            StatusLine status = getResponse.getStatusLine();
            if (status.getStatusCode() >= 400)
                throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
            final HttpEntity getResponseEntity = getResponse.getEntity();
            InputStream instream = getResponseEntity.getContent();
            Header contentEncoding = getResponse
                    .getFirstHeader("Content-Encoding");
            if (contentEncoding != null
                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }
            byte[] data = getBytes(instream);
            instream.close();
            // Bytes are decoded as UTF-8 whatever charset the response declares.
            return new String(data, "utf-8");
        } finally {
            // Closes the connection, whether the download succeeded or failed.
            client.getConnectionManager().shutdown();
        }
    }

    private static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        byte[] buf;

        // A ByteArrayInputStream reports its remaining byte count through available, so one read
        // fills an exactly sized buffer.
        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            // Other streams are copied in chunks of up to 1024 bytes until read returns -1; a
            // 2500-byte body may arrive as reads of 1024, 1024 and 452 bytes.
            while ((len = is.read(buf, 0, size)) != -1)
                bos.write(buf, 0, len);
            buf = bos.toByteArray();
        }
        return buf;
    }
}
