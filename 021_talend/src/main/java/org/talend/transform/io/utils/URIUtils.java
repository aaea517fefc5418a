package org.talend.transform.io.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.OptionalLong;

import javax.xml.transform.Source;

import org.apache.commons.io.function.IOBiConsumer;
import org.apache.commons.io.input.BoundedInputStream;
import org.talend.transform.io.Messages;

public class URIUtils {

    /**
     * Accepted Content-Type headers for HTTP/HTTPS requests:
     * {@code xml, json, csv, text, octet-stream}.
     */
    private static final String ACCEPTED_HEADERS = String.join(", ",
            "application/xml",
            "text/xml",
            "application/xhtml+xml",
            "application/json",
            "text/json",
            "text/csv",
            "application/csv",
            "text/plain",
            "application/octet-stream");

    private static final String PROTOCOL_HTTPS = "https";
    private static final String PROTOCOL_HTTP = "http";
	private static final String PROTOCOL_FILE = "file";

    /** Connection timeout: 5 seconds. */
    private static final int URL_CONNECT_TIMEOUT_MS = 5000;

    /** Read (per-request) timeout: 30 seconds. */
    private static final int URL_READ_TIMEOUT_MS = 30_000;

    /** System property that allows tuning the maximum response size (bytes). */
    public static final String MAX_RESPONSE_BYTES_PROPERTY =
            "org.talend.transform.http.maxResponseBytes";

    /**
     * Default cap on the number of bytes read from a single HTTP/HTTPS response body (50 MiB).
     */
    private static final long DEFAULT_MAX_RESPONSE_BYTES = 50L * 1024L * 1024L;

    /** Resolved maximum response size from the system property, or the default. */
    private static final long MAX_RESPONSE_BYTES = resolveMaxResponseBytes();

    /**
     * This runs once, at class initialisation, so changing the property later has no effect. Zero,
     * negative or unparsable values fall back to the default of 50 * 1024 * 1024 = 52,428,800
     * bytes.
     */
    private static long resolveMaxResponseBytes() {
        final String prop = System.getProperty(MAX_RESPONSE_BYTES_PROPERTY);
        if (prop != null) {
            try {
                final long value = Long.parseLong(prop.trim());
                return value > 0 ? value : DEFAULT_MAX_RESPONSE_BYTES;
            } catch (NumberFormatException ignored) {
                // fall through to default
            }
        }
        return DEFAULT_MAX_RESPONSE_BYTES;
    }

    /**
     * Shared HttpClient used for every HTTP/HTTPS request.
     */
    private static final HttpClient SHARED_HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(URL_CONNECT_TIMEOUT_MS))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private URIUtils() {
        // Utility class.
    }

	/**
	 * Convert a path string to file if possible or return null!
	 * 
	 * @param url : URL string
	 * @return File object for the URL string otherwise null
	 * @throws IOException exception
	 */
	public static File toFile(final String url) throws IOException {
		try {
			// Spaces are encoded only so that the URI parses. The unencoded url is still what gets
			// turned into a File.
			final URI uri = new URI(urlEncode(url));
			// No scheme means a plain path, whether relative or absolute.
			if (uri.getScheme() == null) {
				return new File(url);
			} else if (PROTOCOL_FILE.equalsIgnoreCase(uri.getScheme())) {
				// File protocol cases: file:a/b/c, file:/a/b/c, file:///a/b/c
				if (uri.getAuthority() != null || uri.isOpaque()) {
					String relPath = url.replaceFirst(uri.getScheme() + ":", "");
					if(relPath.startsWith("//")) {
						relPath = relPath.substring(2);
					}
					return new File(relPath);
				} else {
					return new File(uri);
				}
			} else if (uri.getScheme().length() == 1 && Character.isLetter(uri.getScheme().charAt(0))) {
				// windows drive letter case, eg. C:\\ or D:/
				return new File(url);
			} else {
				// Any other scheme returns null, so callers must check the result.
				return null;
			}
		} catch (final URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Replaces spaces with their encoding only
	 * @param url : URL string
	 * @return the URL string with spaces encoded as %20
	 */
	private static String urlEncode(final String url) {

		return url.replace(" ", "%20");

	}

	/**
	 * Encode spaces only and in the path portion, not the host part
	 * <p>
	 * Extra slashes after the scheme separator (e.g. xx:///<site>) are skipped when looking for the host.
	 * <p>
	 * site:port is optional
	 * <p>
	 * The path portion is located before the spaces are encoded; everything from the first '/', '?' or '#'
	 * after the host has its spaces replaced with %20.
	 *
	 * @param urlStr : URL string
	 * @return the URL string with spaces encoded in the path/query/fragment part
	 */
	private static String urlEncodeForHttps(final String urlStr) throws IllegalArgumentException {

		final int schemeEnd = urlStr.indexOf("://");
		if (schemeEnd == -1) {
			return urlStr; // Not a standard HTTP/S URL format
		}

		// Find the start of the host/authority part.
		int hostStart = schemeEnd + 3;

		// Skip extra slashes if they exist (for protocol:////site:port/ or ///site:port/)
		while (hostStart < urlStr.length() && urlStr.charAt(hostStart) == '/') {
			hostStart++;
		}

		// Assume the URL has a path if there's a '/'
		// site.net/ or site.net?, site.net# to represent presence of some path or query string etc.
		int firstDelim = urlStr.length(); // Default end if no path/query/fragment separator found
		for (int i = hostStart; i < urlStr.length(); i++) {
			final char c = urlStr.charAt(i);
			// Check for any common delimiter after the host part
			if (c == '/' || c == '?' || c == '#') {
				firstDelim = i;
				break;
			}
		}

		// If no delimiter was found: return as is
		if (firstDelim == urlStr.length()) {
			// With no path, query or fragment, nothing is encoded.
			return urlStr;
		}

		// Split the URI
		final String hostPart = urlStr.substring(0, firstDelim);
		final String pathPart = urlStr.substring(firstDelim);

		// Return the host part and the space-encoded path/query/fragment part
		return hostPart + pathPart.replace(" ", "%20");
	}


    /**
     * Create an XML Source object that reads from the HTTP or HTTPS URL
     *
     * <ul>
     *   <li>Uses a shared {@link HttpClient}.</li>
     *   <li>Streams the response body via {@link HttpResponse.BodyHandlers#ofInputStream()}
     *       instead of buffering it in memory.</li>
     *   <li>Wraps the stream in a {@link BoundedInputStream} to enforce a size cap.</li>
     *   <li>Applies the configured connect and read timeouts.</li>
     * </ul>
     *
     * @param urlString the HTTP or HTTPS URL
     * @return Source XML Source for the data
     * @throws IOException if the URL is malformed, the request fails, or the response exceeds the size cap
     */
    public static Source createSourceForUrl(final String urlString) throws Exception {

        // Null or blank input is reported as malformed rather than causing a NullPointerException
        // later.
        if ( urlString == null || urlString.isBlank() ) {
            throw new IOException(Messages.getMessage("URIUtils.malformedUrl_err", urlString));

        }
        // The scheme comparison ignores case. A missing or leading colon yields "", which ends up
        // as unsupported protocol.
        final String protocol = extractScheme(urlString).toLowerCase(Locale.ROOT);
        switch(protocol) {
        case PROTOCOL_HTTP:
        case PROTOCOL_HTTPS:
            final URI uri;
            try {
                // Malformed syntax from URI.create arrives as IllegalArgumentException and is
                // reported as an IOException.
                uri = URI.create(urlEncodeForHttps(urlString));
            } catch (IllegalArgumentException e) {
                throw new IOException(Messages.getMessage("URIUtils.malformedUrl_err", urlString), e);
            }

            return createSourceForHttp(uri);
        default:
            throw new IOException(Messages.getMessage("URIUtils.unsupportedProtocol", urlString));
        }
    }

    private static String extractScheme(final String url) {
        final int colonIdx = url.indexOf(':');
        if (colonIdx <= 0) {
            return "";
        }
        return url.substring(0, colonIdx);
    }

    private static Source createSourceForHttp(final URI uri) throws IOException {

        final HttpRequest request;
        try {
            // The builder also rejects URIs it cannot send, such as those without a usable scheme.
            request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofMillis(URL_READ_TIMEOUT_MS))
                    .header("Accept", ACCEPTED_HEADERS)
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            throw new IOException(Messages.getMessage("URIUtils.malformedUrl_err", uri.toString()), e);
        }

        final HttpResponse<InputStream> response;
        try {
            // The call returns once headers arrive; the body is read lazily from the stream.
            // Redirects are followed by the shared client.
            response = SHARED_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException(Messages.getMessage("URIUtils.httpReqInterrupted_err", uri));
        }

        final int statusCode = response.statusCode();
        // Only 2xx responses are accepted. The body is closed first so the connection is not left
        // open.
        if (statusCode < 200 || statusCode >= 300) {
            // Close the body before reporting the failure.
            closeResponse(response);
            throw new IOException(Messages.getMessage("URIUtils.httpReqFailed_err", statusCode, uri));
        }

        // If the server advertised a Content-Length larger than the cap, enforce
        // the cap before we ever ask the stream for bytes.
        final OptionalLong contentLength = response.headers().firstValueAsLong("Content-Length");
        // A declared length over the cap fails early. An absent or unparsable header leaves the
        // check to the bounded stream.
        if (contentLength.isPresent() && contentLength.getAsLong() > MAX_RESPONSE_BYTES) {
            closeResponse(response);
            throw new IOException(Messages.getMessage("URIUtils.respExceeded_err", uri, MAX_RESPONSE_BYTES));
        }

        // Bound the stream so an unexpectedly large (or absent) Content-Length cannot
        // cause unbounded reads. Errors when the cap is exceeded.
        final BoundedInputStream.Builder builder = new BoundedInputStream.Builder()
                .setMaxCount(MAX_RESPONSE_BYTES)
                .setURI(uri)
                .setInputStream(response.body())
                .setOnMaxCount((final Long max, final Long count) -> {
                    // Close the underlying connection as soon as the cap is hit.
                    closeResponse(response);
                    // Closes the connection and then fails the read, so the reader gets an
                    // IOException mid-stream.
                    throw new IOException(Messages.getMessage("URIUtils.respExceeded_err", uri, max));
                });

        // The response body stays open after this returns and is consumed through the returned
        // Source.
        return new CloseableStreamSource(builder.get(), uri.toString());
    }

    private static void closeResponse(final HttpResponse<InputStream> response) {
        try {
            // Close errors are ignored so the original failure is the one reported.
            response.body().close();
        } catch (IOException ignored) {
            // Closing the body is best-effort during error handling.
        }
    }
}
