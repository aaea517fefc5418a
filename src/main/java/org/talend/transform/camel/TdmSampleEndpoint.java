/*
 * Camel endpoint that only consumes. Creating a consumer reads the map's sample file fully into a
 * byte array and passes it, with the route's processor, to a TdmSampleConsumer. Polling consumers
 * are built on the endpoint alone, and producers are refused. The legacy and log properties accept
 * values but keep nothing and read back null.
 */
package org.talend.transform.camel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.camel.Component;
import org.apache.camel.Consumer;
import org.apache.camel.PollingConsumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.support.DefaultEndpoint;

public class TdmSampleEndpoint extends DefaultEndpoint
{
    /**
     * Path to the map, in the form PROJECT/Maps/.../RootMap
     */
    protected String _mapPath;

    /**
     * Loaded from the sample file of the map, at the time a consumer is
     * created.
     */
    protected Object _document;

    protected int _numberTimes;

    TdmSampleEndpoint(String endpointUri, String path, Component component)
    {
        super(endpointUri, component);
        _mapPath = path;
        _numberTimes = 1;
    }

    public int getNumberTimes()
    {
        return _numberTimes;
    }

    public void setNumberTimes(int numberTimes)
    {
        _numberTimes = numberTimes;
    }

    public String getMapPath()
    {
        return _mapPath;
    }

    public void setMapPath(String mapPath)
    {
        _mapPath = mapPath;
    }

    public String getProjectArchives()
    {
        return null;
    }

    public void setProjectArchives(String projectArchives)
    {
    }

    public String getProjects()
    {
        return null;
    }

    public void setProjects(String projects)
    {
    }

    public String getDevWorkspace()
    {
        return null;
    }

    public void setDevWorkspace(String devWorkspace)
    {
    }

    public String getDevInstall()
    {
        return null;
    }

    public void setDevInstall(String devInstall)
    {
    }

    public String getLog()
    {
        return null;
    }

    public void setLog(String log)
    {
    }

    public String getDummy()
    {
        return null;
    }

    public void setDummy(String dummy)
    {
    }

    public Producer createProducer()
        throws Exception
    {
        throw new UnsupportedOperationException("You cannot send messages to this endpoint:"
            + getEndpointUri());
    }

    public Consumer createConsumer(Processor processor)
        throws Exception
    {
        // The path is relative to the working directory, so map path "P/Maps/Root" reads
        // "samples/P/Maps/Root/sample.dat" from wherever the JVM was started.
        File f = new File("samples/" + _mapPath + "/sample.dat");
        // try-with-resources closes the stream even when reading fails; getExampleDocument closes
        // it too, and closing a FileInputStream again has no effect.
        try (InputStream is = new FileInputStream(f)) {
            // Each consumer creation overwrites _document, so each consumer gets the file contents
            // as they were when it was created.
            _document = getExampleDocument(is);
        }
        return new TdmSampleConsumer(this, processor, _document);
    }

    public PollingConsumer createPollingConsumer()
        throws Exception
    {
        return new TdmSamplePollingConsumer(this);
    }

    protected static byte[] getExampleDocument(InputStream is)
        throws IOException
    {
        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
        // Copies in 16 KiB chunks until read returns -1: a 40000-byte file takes reads of 16384,
        // 16384 and 7232 bytes, and an empty file yields an empty array.
        byte[] buffer = new byte[1024 * 16];
        int nb = 0;
        while ((nb = is.read(buffer)) != -1) {
            outStr.write(buffer, 0, nb);
        }
        is.close();
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns every byte
        // written.
        outStr.close();
        return outStr.toByteArray();
    }

    public boolean isSingleton()
    {
        return false;
    }
}
