package org.talend.transform.io.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class URIUtils {

    private static final int URL_CONNECTION_TIMEOUT_MS = 10000;

    private URIUtils() {
    }

    /**
     * Convert a {@link String} representing an URI to a {@link File}. The currently supported scheme are 'file', 'C', where C is a
     * letter (for Windows absolute path), and no scheme at all which is considered an absolute/relative path.
     *
     * @param url An URL
     * @return The converted URI as a {@link File}
     * @throws IOException When an encoding/decoding exception occurs
     */
    public static File toFile(String url) throws IOException {
        try {
            // Spaces become %20 and backslashes become slashes only so the URI parser accepts paths
            // like "my dir/a.txt" or Windows paths. The File branches below still use the raw url.
            URI uri = new URI(urlEncode(url));

            // no scheme, consider we have a path
            if(uri.getScheme() == null){
                return new File(url);
            }

            if ("file".equalsIgnoreCase(uri.getScheme())) {
                if (uri.getAuthority() != null || uri.isOpaque()) {
                    String relPath = url.replaceFirst(uri.getScheme() + ":", "");
                    if (relPath.startsWith("//")) {
                        relPath = relPath.substring(2);
                    }
                    return new File(relPath);
                }
                return new File(uri);
            }

            // A one-letter scheme is read as a drive letter, as in "C:/data/a.txt". The whole url
            // is used as the path.
            if ((uri.getScheme().length() == 1) && Character.isLetter(uri.getScheme().charAt(0))) { // C:/blabla for windows
                return new File(url);
            }
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
        // Any other scheme, such as "http", gives null rather than an exception.
        return null;
    }

    private static String urlEncode(String url) {
        return url.replace(" ", "%20").replace('\\', '/');
    }

    /**
     * Create a StreamSource for the URL given. The currently supported scheme are 'http', 'https'.
     *
     * @param urlString A valid urlString
     * @return The converted URI as a {@link Source}
     * @throws Exception When an encoding/decoding exception occurs
     */
    public static Source createSourceForUrl(String urlString) throws Exception {
        URL url = new URL(urlString);
        switch (url.getProtocol().toLowerCase()) {
        case "http":
        case "https":
            return createSourceForHttp(url);
        default:
            throw new IOException("The protocol used is currently unsupported: " + url);
        }

    }

    private static Source createSourceForHttp(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both timeouts are 10 s, so a host that does not connect or stops sending fails with an
        // exception instead of blocking forever.
        conn.setConnectTimeout(URL_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(URL_CONNECTION_TIMEOUT_MS);
        // The stream is left open inside the returned source. Whoever consumes the source has to
        // close it.
        InputStream in = conn.getInputStream();
        StreamSource source = new StreamSource(in);
        // The system id lets relative references in the loaded document resolve against this URL.
        source.setSystemId(url.toExternalForm());
        return source;
    }
}
