package org.talend.transform.runtime.base.map.executor;

import java.io.IOException;

import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigSerDe;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.io.utils.ClassPathUtils;
import org.talend.transform.runtime.base.executor.ExecutorConfigBase;
import org.talend.transform.runtime.base.executor.ExecutorConfigException;

/**
 * Configuration of a map: the input and output configurations plus the optional configuration of
 * the next map, read from <code>nextmapconfig.json</code> in the map's folder when present.
 *
 */
public abstract class MapExecutorConfigBase extends ExecutorConfigBase {

	public static final String NEXT_MAP_CONFIG = "nextmapconfig.json";

	private final NextMapConfig _nextMapConfig;

	public MapExecutorConfigBase(ClassLoader cl, String folderName) {
		this(getIOProps(cl, folderName, INPUT), getIOProps(cl, folderName, OUTPUT), getNextMapConfig(cl, folderName));
	}

	public MapExecutorConfigBase(IOConfig inProps, IOConfig outProps, NextMapConfig nextMapConfig) {
		super(inProps, outProps);
		_nextMapConfig = nextMapConfig;
	}

	/**
	 * @return the next map configuration, or null when there is none
	 */
	public NextMapConfig getNextMapConfig() {
		return _nextMapConfig;
	}

	/**
	 * Returns null when the folder has no next map configuration. A read failure becomes
	 * ExecutorConfigException.
	 */
	public static NextMapConfig getNextMapConfig(ClassLoader cl, String folderName) {
		String configFileName = getConfigResourcePath(folderName, NEXT_MAP_CONFIG);
		if (!ClassPathUtils.resourceExists(cl, configFileName)) {
			return null;
		}
		try {
			return new NextMapConfig(IOConfigSerDe.deserialize(cl, configFileName));
		} catch (IOException e) {
			throw new ExecutorConfigException(e);
		}
	}
}
