package org.talend.transform.camel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.camel.Exchange;
import org.apache.camel.RuntimeCamelException;
import org.apache.camel.support.PollingConsumerSupport;

/**
 * Polling consumer of the sample endpoint: each receive returns an exchange whose body is the
 * sample document of the map, numberTimes times; after that it returns null.
 */
public class TdmSamplePollingConsumer extends PollingConsumerSupport
{
    /**
     * Number of exchanges returned so far.
     */
    private int _received;

    public TdmSamplePollingConsumer(TdmSampleEndpoint endpoint)
    {
        super(endpoint);
    }

    @Override
    public synchronized Exchange receive()
    {
        TdmSampleEndpoint endpoint = (TdmSampleEndpoint) getEndpoint();
        if (_received >= endpoint.getNumberTimes()) {
            return null;
        }
        _received++;
        // Read like the push consumer does, from the working directory.
        File f = new File("samples/" + endpoint.getMapPath() + "/sample.dat"); //$NON-NLS-1$ //$NON-NLS-2$
        Exchange exchange = endpoint.createExchange();
        try (FileInputStream in = new FileInputStream(f)) {
            exchange.getIn().setBody(TdmSampleEndpoint.getExampleDocument(in));
        } catch (IOException e) {
            throw new RuntimeCamelException(e);
        }
        return exchange;
    }

    @Override
    public Exchange receiveNoWait()
    {
        return receive();
    }

    @Override
    public Exchange receive(long timeout)
    {
        return receive();
    }
}
