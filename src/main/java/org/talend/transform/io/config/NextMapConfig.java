package org.talend.transform.io.config;

import java.io.IOException;

import org.talend.transform.org.json.JSONObject;

/**
 * JSON-backed configuration of the map run after a map; it is loaded, passed on and printed as
 * its JSON text.
 */
public class NextMapConfig extends IOConfigBase {

    public NextMapConfig() {
        super();
    }

    public NextMapConfig(JSONObject jo) {
        super(jo);
    }

    /**
     * A missing resource throws FileNotFoundException.
     */
    public static NextMapConfig deserialize(ClassLoader cl, String configFileName) throws IOException {
        return new NextMapConfig(IOConfigSerDe.deserialize(cl, configFileName));
    }
}
