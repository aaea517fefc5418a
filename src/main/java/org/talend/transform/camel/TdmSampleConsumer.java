package org.talend.transform.camel;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.support.DefaultConsumer;

/**
 * Consumer of the sample endpoint: when started, it sends the sample document of the map
 * numberTimes times to the route.
 */
public class TdmSampleConsumer extends DefaultConsumer
{
    /**
     * The sample document sent as the body of every exchange.
     */
    private final Object _document;

    public TdmSampleConsumer(TdmSampleEndpoint endpoint, Processor processor, Object document)
    {
        super(endpoint, processor);
        _document = document;
    }

    @Override
    protected void doStart()
        throws Exception
    {
        super.doStart();
        int numberTimes = ((TdmSampleEndpoint) getEndpoint()).getNumberTimes();
        for (int i = 0; i < numberTimes; i++) {
            Exchange exchange = createExchange(false);
            try {
                exchange.getIn().setBody(_document);
                getProcessor().process(exchange);
            } catch (Exception e) {
                exchange.setException(e);
            }
            // A failed exchange is reported to the exception handler and the next one is sent.
            if (exchange.getException() != null) {
                getExceptionHandler().handleException("Error processing the sample", exchange, //$NON-NLS-1$
                    exchange.getException());
            }
            releaseExchange(exchange, false);
        }
    }
}
