package org.talend.maplang.mql.datum;

public interface DatumConfig {

    /**
     * Initialization
     */
    public void setup(DatumContext datumContext);

    /**
     * Gets the {@link DatumAdapter}
     * 
     * @return adapter
     */
    public DatumAdapter getDatumAdapter();

    public MqlDatumBuilder getMqlDatumBuilder();

    /**
     * Indicates that fast path is supported
     * 
     * @return <code>true</code> if fast path is supported
     */
    public default boolean isFastPathSupported() {
        // Fast path support is opted out of, not into: a configuration must override this to
        // disable it.
        return true;
    }

}
