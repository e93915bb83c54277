/*
 * Streams a multipart/form-data body onto the given output stream. Each addField or addFile call
 * writes its own boundary line, headers and content. finish writes the closing boundary once. The
 * boundary passed in must match the one given to contentType in the request header. Parts must be
 * added before finish, because nothing guards against writing after it.
 */
package app.deposit;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes a multipart/form-data request body: text fields and files, each part opened by the
 * boundary, and the closing boundary at the end.
 */
public class FormRequestWriter {
    private static final String CRLF = "\r\n";

    private final OutputStream out;
    private final String boundary;
    private boolean finished;

    public FormRequestWriter(OutputStream out, String boundary) {
        this.out = out;
        this.boundary = boundary;
    }

    public static String createBoundary() {
        // A random UUID with its dashes removed makes a boundary that is unlikely to appear inside
        // image or field bytes.
        return "----RDCFormBoundary" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String contentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Opens a POST connection that sends a body and reads the reply, without caches.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Allows 30 s to connect and 60 s between reads.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        return connection;
    }

    /**
     * A text part; a null value is sent empty.
     */
    public void addField(String name, String value) throws IOException {
        // The field name is placed between quotes as given, without escaping.
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + (value == null ? "" : value) + CRLF);
    }

    /**
     * A file part; null data (a side never captured) is sent as an empty file.
     */
    public void addFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
        // The part headers are written as UTF-8 text, and the file bytes then follow unchanged.
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + mimeType + CRLF + CRLF);
        if (data != null) {
            out.write(data);
        }
        write(CRLF);
    }

    public void finish() throws IOException {
        // The flag makes repeated finish calls, including the one inside close, write the closing
        // boundary only once.
        if (!finished) {
            finished = true;
            write("--" + boundary + "--" + CRLF);
            out.flush();
        }
    }

    public void close() throws IOException {
        finish();
        out.close();
    }

    /**
     * Every piece of text is encoded as UTF-8, whatever the platform's default charset is.
     */
    private void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
