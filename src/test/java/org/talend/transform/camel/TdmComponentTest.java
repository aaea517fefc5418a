/*
 * Starts real Camel contexts with tdm routes and sends XML orders through a ProducerTemplate to
 * check replies, result types, the map execution status and errors. start stops any previous
 * context before building and starting a new one, and stop also runs after each test. This lets
 * one test call start several times, as when checking that a bad URI keeps a route from starting.
 * The status helper reads the MapExecutionStatus that TdmProcessor stores as an exchange property.
 * rootCause unwraps nested startup exceptions down to the innermost message.
 */
package org.talend.transform.camel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.camel.CamelContext;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.Messages;
import org.talend.transform.runtime.common.SeverityLevel;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Routes of a Camel context to the maps of src/test/resources/__tdm/Cam (the DSQL maps dsql/Greet and
 * dsql/Call, the standard map xquery/Big) and the sample endpoint.
 */
class TdmComponentTest {

    /**
     * The URI already has a query, so tests append further options with '&'.
     */
    static final String GREET = "tdm:Cam/Maps/dsql/Greet?requiresDSQLRuntime=true";

    /**
     * The expected REPLY lists only A2 and carries the who header value "ann", so a request
     * without that header would not match it.
     */
    static final String ORDERS = "<orders><order><id>A1</id><qty>10</qty></order>"
            + "<order><id>A2</id><qty>12</qty></order></orders>";

    static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply><who>ann</who>"
            + "<line><ref>A2</ref></line></reply>";

    /**
     * Absolute path under the working directory where the tdm-sample endpoint for
     * Cam/Maps/dsql/Greet is expected to find its sample; sampleEndpoint creates the file and
     * removes it.
     */
    static final Path SAMPLE = Path.of("samples/Cam/Maps/dsql/Greet/sample.dat").toAbsolutePath();

    /**
     * Holds only the most recently started context; start, stop and sampleEndpoint all use it.
     */
    CamelContext context;

    CamelContext start(RoutesBuilder routes) throws Exception {
        // Stops the previous context first so a second start in one test leaves no routes running.
        // If context.start throws, the field already points at the new context, and stop after the
        // test stops it.
        stop();
        context = new DefaultCamelContext();
        context.addRoutes(routes);
        context.start();
        return context;
    }

    @AfterEach
    void stop() throws Exception {
        // Null when a test never reached start.
        if (context != null) {
            context.stop();
        }
    }

    /**
     * Returns null when the property was not set, in which case the callers'
     * getHighestSeverityLevel calls would throw NullPointerException.
     */
    static MapExecutionStatus status(Exchange exchange) {
        return exchange.getProperty(TdmProcessor.EXECUTION_STATUS, MapExecutionStatus.class);
    }

    /** Job 1: a DSQL map on a String and a NodeList body, a header read by the map, a string and a byteArray result. */
    @Test
    void dsqlRoute() throws Exception {
        ProducerTemplate template = start(new RouteBuilder() {
            @Override
            public void configure() {
                // The same map twice, differing only in the requested result type.
                from("direct:string").to(GREET + "&outputType=string");
                from("direct:bytes").to(GREET + "&outputType=byteArray");
            }
        }).createProducerTemplate();
        // request returns the exchange instead of throwing, so both the exception and the status
        // property can be checked afterwards.
        Exchange exchange = template.request("direct:string", e -> {
            e.getIn().setBody(ORDERS);
            e.getIn().setHeader("who", "ann");
        });
        assertNull(exchange.getException());
        assertEquals(REPLY, exchange.getMessage().getBody());
        assertEquals(SeverityLevel.INFO, status(exchange).getHighestSeverityLevel());

        // requestBodyAndHeader returns only the body; byteArray output is the UTF-8 encoding of
        // the same reply.
        Object bytes = template.requestBodyAndHeader("direct:bytes", ORDERS, "who", "ann");
        assertArrayEquals(REPLY.getBytes(StandardCharsets.UTF_8), (byte[]) bytes);

        // The document's child nodes hold the orders root element; a NodeList body is expected to
        // give the same reply as the String body.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(ORDERS))).getChildNodes();
        assertEquals(REPLY, template.requestBodyAndHeader("direct:string", nodes, "who", "ann"));
    }

    /**
     * dsql/Call calls Java: with allowJavaCall its result, else an ERROR in the status, which puts a TdmException on
     * the exchange only at exceptionThreshold=ERROR (the default is FATAL, reached by unreadable input); an unknown
     * threshold stops the route from starting.
     */
    @Test
    void javaCallsAndThreshold() throws Exception {
        String call = "tdm:Cam/Maps/dsql/Call?requiresDSQLRuntime=true";
        ProducerTemplate template = start(new RouteBuilder() {
            @Override
            public void configure() {
                // With allowJavaCall the map's Java call runs, and the reply shows each ref with
                // '!' appended.
                from("direct:allowed").to(call + "&allowJavaCall=true");
                // The threshold is given in lower case and is accepted, unlike the unknown name
                // SEVERE below.
                from("direct:error").to(call + "&exceptionThreshold=error");
                // No options: the Java call is refused and the default threshold applies.
                from("direct:fatal").to(call);
            }
        }).createProducerTemplate();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply><line><ref>A1!</ref></line>"
                + "<line><ref>A2!</ref></line></reply>", template.requestBody("direct:allowed", ORDERS));

        // The ERROR from the refused Java call reaches the threshold, so a TdmException is set on
        // the exchange, carrying the same status object that is stored as the property.
        Exchange failed = template.request("direct:error", e -> e.getIn().setBody(ORDERS));
        TdmException exception = assertInstanceOf(TdmException.class, failed.getException());
        assertEquals(SeverityLevel.ERROR, exception.getStatus().getHighestSeverityLevel());
        assertSame(exception.getStatus(), status(failed));

        // The same ERROR stays below the default threshold: no exception is set, yet the status
        // still records ERROR.
        Exchange passed = template.request("direct:fatal", e -> e.getIn().setBody(ORDERS));
        assertNull(passed.getException());
        assertEquals(SeverityLevel.ERROR, status(passed).getHighestSeverityLevel());

        // Truncated XML makes the status FATAL, which reaches the default threshold.
        Exchange unreadable = template.request("direct:fatal", e -> e.getIn().setBody("<orders><order>"));
        exception = assertInstanceOf(TdmException.class, unreadable.getException());
        assertEquals(SeverityLevel.FATAL, exception.getStatus().getHighestSeverityLevel());

        // Starting a context with an unknown threshold name fails, and the innermost cause carries
        // the formatted message with the rejected value.
        Exception bad = assertThrows(Exception.class, () -> start(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:bad").to(GREET + "&exceptionThreshold=SEVERE");
            }
        }));
        assertEquals(MessageFormat.format(TdmMessages.getString("TdmProcessor.ExceptionThreshold"), "SEVERE"),
                rootCause(bad).getMessage());
    }

    /**
     * Without outputType the first body's kind gives the result's (byte[] here, and for later bodies too); an
     * InputStream result is the map run as a stream, its status set when the exchange completes; a terminal map
     * leaves the body as it was.
     */
    @Test
    void resultKinds() throws Exception {
        ProducerTemplate template = start(new RouteBuilder() {
            @Override
            public void configure() {
                // The order of the two requests below matters: a byte[] body is sent first, so the
                // later String body also gets byte[] back.
                from("direct:default").to(GREET);
                from("direct:stream").to(GREET + "&outputType=inputStream");
                from("direct:terminal").to(GREET + "&terminal=true");
            }
        }).createProducerTemplate();
        byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(reply, (byte[]) template.requestBodyAndHeader("direct:default",
                ORDERS.getBytes(StandardCharsets.UTF_8), "who", "ann"));
        assertArrayEquals(reply, (byte[]) template.requestBodyAndHeader("direct:default", ORDERS, "who", "ann"));

        Exchange stream = template.request("direct:stream", e -> {
            e.getIn().setBody(ORDERS);
            e.getIn().setHeader("who", "ann");
        });
        // getBody(InputStream.class) hands over the map's output stream, and readAllBytes consumes
        // it completely before the status is checked.
        assertArrayEquals(reply, stream.getMessage().getBody(InputStream.class).readAllBytes());
        assertEquals(SeverityLevel.INFO, status(stream).getHighestSeverityLevel());

        // No who header is set here; terminal=true keeps the input body, so the reply's content is
        // not involved.
        Exchange terminal = template.request("direct:terminal", e -> e.getIn().setBody(ORDERS));
        assertEquals(ORDERS, terminal.getMessage().getBody());
        assertEquals(SeverityLevel.INFO, status(terminal).getHighestSeverityLevel());
    }

    /** Job 2: without requiresDSQLRuntime the route runs the standard (XQuery) map of the folder. */
    @Test
    void standardRoute() throws Exception {
        ProducerTemplate template = start(new RouteBuilder() {
            @Override
            public void configure() {
                // Without requiresDSQLRuntime the standard executor runs the map of this folder.
                from("direct:xq").to("tdm:Cam/Maps/xquery/Big");
            }
        }).createProducerTemplate();
        Exchange exchange = template.request("direct:xq", e -> e.getIn().setBody(ORDERS));
        assertNull(exchange.getException());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><big><ref>A2</ref></big>",
                exchange.getMessage().getBody(String.class));
        assertEquals(SeverityLevel.INFO, status(exchange).getHighestSeverityLevel());
    }

    /** Job 3: the Eclipse runtime, asked for directly or by a legacy option, has no executor outside the IDE. */
    @Test
    void eclipseRuntimeMissing() {
        // The expected text is looked up through Messages so the check follows its wording.
        String noRuntime = Messages.getMessage("CommonExecutorFactory_NoRuntime");
        // Both URIs must fail at startup with the same message: one asks for the Eclipse runtime
        // directly, the other passes the legacy projects option.
        for (String uri : List.of("tdm:Cam/Maps/dsql/Greet?requiresEclipseRuntime=true",
                GREET + "&projects=Cam")) {
            Exception e = assertThrows(Exception.class, () -> start(new RouteBuilder() {
                @Override
                public void configure() {
                    from("direct:eclipse").to(uri);
                }
            }));
            // The uri is passed as the assertion message so that a failure names the case.
            assertEquals(noRuntime, rootCause(e).getMessage(), uri);
        }
    }

    /**
     * Job 4: the sample file is sent numberTimes times by the push consumer of a route and by the polling consumer;
     * sending to the endpoint fails.
     */
    @Test
    void sampleEndpoint() throws Exception {
        // Walks up to the topmost ancestor of SAMPLE that does not exist yet, so cleanup removes
        // only what this test creates. If the sample's folder already exists, created stays SAMPLE
        // and only the file is deleted.
        Path created = SAMPLE;
        while (!Files.exists(created.getParent())) {
            created = created.getParent();
        }
        Files.createDirectories(SAMPLE.getParent());
        Files.writeString(SAMPLE, ORDERS);
        try {
            // A thread-safe list, because the route may deliver exchanges on a thread other than
            // the test's.
            List<Object> bodies = new CopyOnWriteArrayList<>();
            start(new RouteBuilder() {
                @Override
                public void configure() {
                    // numberTimes=2 makes the push consumer send the sample twice; the who header
                    // is set before the map reads it.
                    from("tdm-sample:Cam/Maps/dsql/Greet?numberTimes=2").setHeader("who", constant("ann"))
                            .to(GREET + "&outputType=string").process(e -> bodies.add(e.getIn().getBody()));
                }
            });
            // Checked right after start with no waiting, so this relies on both exchanges having
            // passed through the route by the time start returns.
            assertEquals(List.of(REPLY, REPLY), bodies);

            // A polling consumer on the same URI gets its own two bodies as raw sample bytes, not
            // mapped, and then null once they are used up.
            ConsumerTemplate consumer = context.createConsumerTemplate();
            String uri = "tdm-sample:Cam/Maps/dsql/Greet?numberTimes=2";
            assertArrayEquals(ORDERS.getBytes(StandardCharsets.UTF_8), consumer.receiveBodyNoWait(uri, byte[].class));
            assertArrayEquals(ORDERS.getBytes(StandardCharsets.UTF_8), consumer.receiveBodyNoWait(uri, byte[].class));
            assertNull(consumer.receiveBodyNoWait(uri));

            // The sample endpoint accepts no messages, so sending to it fails with
            // UnsupportedOperationException as the root cause.
            Exception e = assertThrows(Exception.class,
                    () -> context.createProducerTemplate().sendBody(uri, ORDERS));
            assertInstanceOf(UnsupportedOperationException.class, rootCause(e));
        } finally {
            // walk lists folders before their contents; reverse order deletes files before their
            // folders, since File.delete cannot remove a folder that is not empty. Delete results
            // are ignored.
            try (var paths = Files.walk(created)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * Follows getCause to the innermost throwable; returns t itself when it has no cause.
     */
    static Throwable rootCause(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
