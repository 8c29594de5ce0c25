/*
 * HttpConnector variant that opens no connection of its own: it hands the URL built from host,
 * port and page to the HttpProxyController and parses the raw HTTP response bytes it gets back.
 * Only plain GETs are served, since POST returns null and setHeader and close do nothing. If no
 * data comes back the result is a bare response with status 408. readResponse splits the bytes at
 * the first CRLF CRLF, parses the status line and "Name: value" headers, and copies the rest as
 * the body.
 */
package com.norverex.core.main.connectors;

import com.norverex.core.Log;
import com.norverex.core.controller.HttpProxyController;
import com.norverex.core.controller.NorverexControllers;
import com.norverex.core.integration.CustomResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpViaNorverexConnector extends HttpConnector
{

    private static final String TAG = "HttpViaNorverexConnector";

    private HttpResponse response;
    private String url;

    public HttpViaNorverexConnector(String initHost, String initPage,
            int initPort) throws IOException
    {
        super(initHost, initPage, initPort);
        this.url = "http://" + initHost + ":" + initPort + initPage;
    }

    @Override
    public void close()
    {
        //DO NOTHING        
    }

    @Override
    public HttpResponse getHttpResponseData(byte[] postData)
            throws IOException, SecurityException
    {
        // POST is not supported
        return null;
    }

    @Override
    public HttpResponse getHttpResponseData() throws SecurityException,
            IOException
    {
        // A fresh lock for each call, passed only to this call's listener.
        Object lock = new Object();

        HttpProxyController proxy = NorverexControllers.getHttpProxyController();
        CustomResponseListener listener = new CustomResponseListener(lock);

        proxy.proxyHttpData(this.url, listener);

        byte[] responseData = listener.getData();

        // Both branches assign a new response, so this method never returns null; a missing
        // payload is reported as status 408.
        if (responseData == null)
        {
            //error, so return 408
            this.response = new HttpResponse();
            this.response.setStatusCode(408);
        }
        else
        {
            //parse the byte[] to the response...
            this.response = readResponse(new ByteArrayInputStream(responseData));
        }

        // Also kept in the field, which each call overwrites.
        return this.response;

    }

    @Override
    public void setHeader(String key, String val) throws IOException
    {
        /*Headers are ignored - DO NOTHING*/
    }

    public static HttpResponse readResponse(InputStream inputStream)
            throws IOException
    {
        HttpResponse httpResponse = new HttpResponse();
        String response = "";

        // Read the entire response into a byte array
        int BLOCK_SIZE = 1024;
        // Reads the whole stream into memory in 1024-byte blocks until read returns -1.
        byte[] block = new byte[BLOCK_SIZE];
        int bytes_read;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while ((bytes_read = inputStream.read(block)) != -1)
        {
            out.write(block, 0, bytes_read);
        }

        byte[] response_bytes = out.toByteArray();

        // Look through the byte[] until we find 0x0d 0x0a 0x0d 0x0a (= two new lines),
        // which marks the end of the header.
        int line_start = 0, line_end = 0;
        int i = 0;

        // Stops four bytes before the end so that i + 3 stays in bounds. line_end = i + 2 keeps
        // the first CRLF inside the header text: a separator at index 100 gives line_end 102 and a
        // body starting at 104. If no separator is found, line_end stays 0, the header text is
        // empty and the body is copied from offset 2.
        for (i = 0; i <= response_bytes.length - 4; i++)
        {
            if ((response_bytes[i] == 0x0d) && (response_bytes[i + 1] == 0x0a)
                    && (response_bytes[i + 2] == 0x0d)
                    && (response_bytes[i + 3] == 0x0a))
            {
                //found the end of the header :)
                line_end = i + 2;
                break;
            }
        }

        // Decoded with the platform default charset.
        response = new String(response_bytes, 0, line_end);

        // Slice the response into lines and process each line
        int offset = 0, idxCRNL = 0;
        String line = "";

        // Each pass cuts one line off the front of the header text; because that text ends with
        // the first CRLF, every line it holds has its terminator.
        while (response.length() > 0)
        {
            idxCRNL = response.indexOf("\r\n");
            line = response.substring(offset, idxCRNL);
            if (response.length() < 2)
            {
                break;
            }
            else
            {
                response = response.substring(idxCRNL + 2);
            }

            if (line.startsWith("HTTP"))
            {
                // Fixed positions: "HTTP/1.1 200 OK" gives version "1.1", status 200 and message
                // "OK".
                httpResponse.setHttpVersion(line.substring(5, 8));
                httpResponse.setStatusCode(Integer.parseInt(line.substring(9,
                        12)));
                httpResponse.setMessage(line.substring(13));
            }
            else
            {
                // Normal header line should contain ':' - if not, then parser failed
                int idx = line.indexOf(":");
                // The value starts two characters after the colon, which assumes one space:
                // "Content-Type: text/html" gives name "Content-Type" and value "text/html". A
                // line with no colon, or one starting with a colon, is logged and skipped.
                if (idx > 0)
                {
                    httpResponse.setHeader(line.substring(0, idx),
                            line.substring(idx + 2));
                }
                else
                {
                    Log.d(TAG, "PARSER DID NOT UNDERSTAND THE FOLLOWING LINE '"
                            + line + "'");
                }
            }
        }

        //
        // Everything after the header should be the body of the message.
        byte[] content = new byte[response_bytes.length - (line_end + 2)];
        System.arraycopy(response_bytes, line_end + 2, content, 0,
                content.length);
        httpResponse.setBody(content);

        return httpResponse;
    }

}
