/*
 * Holds the Avro settings one interpreter uses: the property key that stores a field's DSQL name,
 * the ordered property keys that may carry a field's original name, and separate type-wrapper
 * flags for input and output schemas. The two flags are read and written through the schema kind.
 * All setters change the instance in place, so every holder of a shared config sees the change.
 */
package org.talend.maplang.mql.interpreter.impl.avro;

import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;

public class AvroConfig {
    // used to store DSQL name of a field
    private String dsqlNameProp;

    // used to store original name of a field
    private String[] originalNameProps;
    
    private boolean inputTypeWrappersEnabled;
    
    private boolean outputTypeWrappersEnabled;

    public AvroConfig(String dsqlNameProp, String[] originalNameProps,
            boolean inputTypeWrappersEnabled, boolean outputTypeWrappersEnabled) {
        this.dsqlNameProp = dsqlNameProp;
        // The caller's array is stored by reference, so later edits to it change this config.
        this.originalNameProps = originalNameProps;
        this.inputTypeWrappersEnabled = inputTypeWrappersEnabled;
        this.outputTypeWrappersEnabled = outputTypeWrappersEnabled;
    }

    public String getDsqlNameProp() {
        return dsqlNameProp;
    }

    public void setDsqlNameProp(String dsqlNameProp) {
        this.dsqlNameProp = dsqlNameProp;
    }

    public String[] getOriginalNameProps() {
        return originalNameProps;
    }

    public void setOriginalNameProps(String... originalNameProps) {
        this.originalNameProps = originalNameProps;
    }

    /**
     * Any kind other than IN or OUT reports wrappers as disabled.
     */
    public boolean areTypeWrappersEnabled(MqlSchemaKind kind) {
        switch (kind) {
            case IN:
                return inputTypeWrappersEnabled;
            case OUT:
                return outputTypeWrappersEnabled;
            default:
                return false;
        }
    }
    
    /**
     * Any kind other than IN or OUT is ignored and leaves both flags unchanged.
     */
    public void setTypeWrappersEnabled(MqlSchemaKind kind, boolean typeWrappersEnabled) {
        switch (kind) {
            case IN:
                this.inputTypeWrappersEnabled = typeWrappersEnabled;
                break;
            case OUT:
                this.outputTypeWrappersEnabled = typeWrappersEnabled;
                break;
        }
    }
}
