package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP helper functions.
 */

public final class HttpUtil {
    /**
     * Retrieve an HTTP resource.
     * @param url URL for the resource
     * @return Content from the resource
     */
    public static final String fetchString(String url) {
	// The body is returned as Base64Codec-encoded text, not raw bytes. A failed fetch gives the
	// encoding of an empty or partial body.
	return Base64Codec.encodeBytes(
		readUrl(url).toByteArray(), true);
    }

    /**
     * Do the hard part of fetching data from an HTTP resource.
     * @return Content from the resource
     */

    private static ByteArrayOutputStream readUrl(String url) {
	// Never throws: any failure, including a null connection from openConnection, is swallowed,
	// and the caller gets whatever bytes arrived before it, possibly none.
	HttpConnection url_c = null;
	InputStream istr = null;
	ByteArrayOutputStream bstr = new ByteArrayOutputStream(1024);

	try {
	    url_c = openConnection(url);

	    try {
		istr = url_c.openInputStream();
   
		// try to read the whole thing
		// Streams are archaic and we must typically nibble on them.
		int chunksize = 1024;
		int chunk, ptr = 0;
		byte[] buffer = new byte[chunksize];

		// The loop ends only at end of stream (-1); each read takes up to 1024 bytes.
		while ((chunk = istr.read(buffer, 0, buffer.length)) >= 0) {
		    // chunk of bytes.
		    ScreenManager.bytesReceived += chunk;
		    bstr.write(buffer, 0, chunk);
		}

		// Set only when the stream reached its end without an exception.
		ScreenManager.downloadCompleted = true;

	    } finally {
		// close both the connection and the stream, ignoring errors
		try { url_c.close(); } catch (Throwable t) { }
		// Each close has its own try, so a failure closing one does not skip the other.
		try { if(istr != null) { istr.close(); } } catch (Throwable t) { }
	    }

	} catch (Throwable t) { }

	return bstr;
    }

    /**
     * Upload a file to a form on a web server
     *
     * @param formpost pre-encoded string with standard form fields
     * (if any) along with HTTP form POST boilerplate for the file
     * being sent in @a data; should __not__ include trailing MIME
     * end-of-form boundary
     *
     * @param data the bytes we are uploading for the file field that's the
     * central purpose of this function
     *
     * @param trailer MIME end-of-form including closing boundary
     *
     * @param target the URL to HTTP POST to
     *
     * @param boundary MIME boundary string
     *
     * @param bar progress bar indicating % done uploading
     * 
     */

    public final static String postMultipart(
        String formpost, byte[] data, String trailer,
        String target, String boundary, StatusListener bar)
    {
        byte[] response = postMultipartBytes(formpost,
            data, trailer, target, boundary, bar);
        // formpost and trailer arrive Base64Codec-encoded and are decoded before sending; the
        // response is encoded the same way.
        return Base64Codec.encodeBytes(response, true);
    }

    /**
     * Does the actual upload; returns null on any error.
     */

    private static byte[] postMultipartBytes(
        String formpost, byte[] data, String trailer,
        String target, String boundary, StatusListener bar)
    {
        try {
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            HttpConnection conn = null;
            OutputStream os = null;
            DataInputStream dis = null;
            long length;
            byte[] trailerBytes = null;

            // READ_WRITE is needed because the body is written and the response read on the same
            // connection.
            conn = (HttpConnection) Connector.open(target,Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);

            try {
                conn.setRequestProperty("Content-Type",
                                        "multipart/form-data; boundary=" +
                                        boundary);
                // the form text and trailer arrive pre-encoded
                byte[] formBytes = Base64Codec.decodeString(formpost,
                                                            true);
                if(trailer != null) {
                    trailerBytes =
                        Base64Codec.decodeString(trailer, true);
                }

                // Content-Length is the sum of the decoded parts. For example, 200 form bytes,
                // 50000 data bytes and 40 trailer bytes give 50240.
                length = formBytes.length;
                if(data != null) {
                    length += data.length;
                }
                if(trailerBytes != null) {
                    length += trailerBytes.length;
                }
                // Request headers must be set before openOutputStream, because the connection
                // leaves its setup state once the body starts.
                conn.setRequestProperty("Content-Length",
                                        Integer.toString((int) length));

                os = conn.openOutputStream();
                // Progress runs 5 after connecting and 10 after the form fields, then updates per
                // slice, with 95 before the trailer and 100 at the end.
                if(bar != null) { bar.showStatus((byte)5,""); }
                os.write(formBytes);
                if(bar != null) { bar.showStatus((byte)10,""); }

                if(data != null) {
                    // Payloads under 30000 bytes go out in one write. Larger ones go in 20000-byte
                    // slices, e.g. 50000 bytes as 20000, 20000, 10000 with progress 40, 80, 100.
                    int smax = 20000;
                    // large payloads go out in chunks so progress can be reported
                    if(data.length < 30000) {
                        os.write(data);
                    } else {
                        int k = 0;

                        while(k < data.length) {
                            int slen = data.length - k;
                            if(slen > smax) {
                                slen = smax;
                            }

                            os.write(data, k, slen);
                            k += slen;

                            if(bar != null) {
                                // Multiplying before dividing keeps the integer percentage from
                                // truncating to zero. k never exceeds data.length, so the value
                                // stays within 0 to 100.
                                bar.showStatus((byte)
                                               (100 * k / data.length),"");
                            }
                        }
                    }
                    if(bar != null) { bar.showStatus((byte)95,""); }
                }
                if(trailerBytes != null) {
                    os.write(trailerBytes);
                }

                if(bar != null) { bar.showStatus((byte)100,""); }

                // Get the response from the server
                conn.getResponseCode();

                // Find the size of the response.
                // getLength is -1 when the server sends no length; the read then runs to end of
                // stream.
                length = conn.getLength();

                dis = new DataInputStream(conn.openInputStream());
                int c = 0;
                int i = 0;
                if(length != -1) {
                    // If the length is known, read exactly that many bytes
                    for(i = 0; i < length; i++) {
                        // read returns -1 once the stream ends, so a body shorter than the
                        // declared length gives a shorter result rather than an error.
                        c = dis.read();
                        if(c != -1) { outs.write(c); }
                    }
                } else {
                    while((c = dis.read()) != -1) {
                        outs.write(c);
                    }
                }
            } finally {
                // The connection is closed in its own try, so an error here does not skip closing
                // the streams.
                try {
                    if(conn != null) { conn.close(); }
                } catch (Throwable t) { }
                try {
                    if(dis != null) { dis.close(); }
                } catch (Throwable t) { }
                try {
                    if(os != null) { os.close(); }
                } catch (Throwable t) { }
            }
            // Returns the whole response body. Any failure from opening through decoding and
            // reading lands at the null below.
            return outs.toByteArray();
        }
        catch(Throwable theException) {
        }
        return null;
    }

    /**
     * Create a random MIME boundary for a multipart form post.
     */

    public static final String newBoundary() {
        // Seeded from the clock. toHexString drops leading zeros and substring(4) drops the first
        // four digits, so the boundary holds only dashes and hex digits.
        Random r = new Random();
        r.setSeed(new Date().getTime());
        String txt = Integer.toHexString(r.nextInt()) +
            Integer.toHexString(r.nextInt());
        return "---------------------------" +
            txt.substring(4);

        /* RFC 2046
         * boundary := 1*70DIGIT / alpha [ 0*69bchar DIGIT ]
         * 
         * token := 1*(alpha / digit / "-" / "." / "!"
         *             / "%" / "*" / "_" / "+" / "`"
         *             / "'" / "{" / "}" / "|" / "~")
         * 
         * parameter := attribute "=" value
         * 
         * attribute := token
         * 
         * value := token / quoted-string
         */
    }

    /**
     * Append a single form part consisting of a key name / value pair
     * to a multipart form post body, as a MIME encoded form value
     * without the closing boundary.
     */

    public static final void appendFormPart(StringBuffer buf,
                                            String name, String value,
                                            String boundary) {
        // Name and value are inserted unescaped, so a quote in name or a boundary line in value
        // changes the form structure.
        buf.append(Constants.dashes);
        buf.append(boundary);
        buf.append(Constants.newLine);
        buf.append("Content-Disposition: form-data; name=\"");
        buf.append(name);
        buf.append('\"');
        buf.append(Constants.newLine);
        buf.append(Constants.newLine);
        buf.append(value);
        buf.append(Constants.newLine);
    }

    /**
     * Append an array of form part parallel arrays of names and values,
     * as MIME encoded form values without the closing boundary.
     *
     * @param buf StringBuffer to extend
     * @param names Array of field names
     * @param values Array of values corresponding to field names
     */

    public static final void appendFormParts(StringBuffer buf,
                                             String[] names, String[] values,
                                             String boundary) {
        // values must be at least as long as names; extra values are ignored, and an empty names
        // array appends nothing.
        for(int f = 0; f < names.length; f++) {
            appendFormPart(buf, names[f], values[f], boundary);
        }
    }

    /**
     * Percent encode for URLs
     *
     * @return the string with reserved characters percent-encoded
     */

    public static final String urlEncode(String unenc) {
        StringBuffer enc = new StringBuffer();
        char ch;

        // Only these eight characters are encoded; all others, including non-ASCII, pass through
        // unchanged. For example, "a b?" becomes "a%20b%3F".
        for(int f = 0; f < unenc.length(); f++) {
            switch((ch = unenc.charAt(f))) {
              case '?':
              case '&':
              case '@':
              case ':':
              case '(':
              case ')':
              case ' ':
              case '%':
                enc.append('%');
                enc.append(hexDigit((ch & 0xf0) >> 4));
                enc.append(hexDigit(ch & 0x0f));
                break;
              default:
                enc.append(ch);
                break;
            }
        }

        return enc.toString();
    }

    /**
     * h must be 0 to 15; values 10 to 15 map to uppercase A to F.
     */
    private static char hexDigit(int h) {
        if(h < 10) {
            return (char) ('0' + h);
        } else {
            return (char) ('A' + (h - 10));
        }
    }

    /**
     * Open an HTTP connection.
     * Automatically follow up to five redirects.
     */

    public static final HttpConnection openConnection(String url) {
	HttpConnection url_c = null;

        try {
            int ct = 0, rct = 0;
            // At most five GET requests are made; each redirect closes its connection before
            // following Location, so a fifth redirect gives null.
            while(ct++ < 5) {
                url_c = (HttpConnection) Connector.open(url);
                url_c.setRequestMethod(HttpConnection.GET);
                int rc;
                if((rc = url_c.getResponseCode())
                   == HttpConnection.HTTP_TEMP_REDIRECT
                   || rc == HttpConnection.HTTP_MOVED_TEMP
                   || rc == HttpConnection.HTTP_MOVED_PERM) {
                    String loc = url_c.getHeaderField("Location");
                    url_c.close();
                    url_c = null;
                    url = loc;
                } else {
                    break;
                }
            }

        } catch (Throwable t) {
            // Any failure yields null rather than an exception, so callers must check the result.
            try { if(url_c != null) { url_c.close(); } } catch (Throwable t2) { }
            return null;
        }
	return url_c;
    }
}
