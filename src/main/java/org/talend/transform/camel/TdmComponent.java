package org.talend.transform.camel;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.support.DefaultComponent;

/**
 * Camel component running TDM maps. The scheme {@value #SCHEME} creates a {@link TdmEndpoint}
 * running the map of the path, e.g. <code>tdm:Proj/Maps/folder/Map?requiresDSQLRuntime=true</code>.
 * The scheme {@value #SAMPLE_SCHEME} creates a {@link TdmSampleEndpoint} feeding the sample file of
 * the map, e.g. <code>tdm-sample:Proj/Maps/folder/Map?numberTimes=2</code>. Both schemes are
 * discovered by Camel through META-INF/services/org/apache/camel/component.
 */
public class TdmComponent extends DefaultComponent
{
    /**
     * Scheme of the map endpoint.
     */
    public static final String SCHEME = "tdm"; //$NON-NLS-1$

    /**
     * Scheme of the sample endpoint.
     */
    public static final String SAMPLE_SCHEME = "tdm-sample"; //$NON-NLS-1$

    @Override
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters)
        throws Exception
    {
        // The endpoint kind follows the scheme the URI was resolved with.
        Endpoint endpoint = uri.startsWith(SAMPLE_SCHEME + ":")
            ? new TdmSampleEndpoint(uri, remaining, this)
            : new TdmEndpoint(uri, remaining, this);
        // The URI options go to the endpoint setters; unknown options make the endpoint fail.
        setProperties(endpoint, parameters);
        return endpoint;
    }
}
