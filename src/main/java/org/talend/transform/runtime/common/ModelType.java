package org.talend.transform.runtime.common;

/**
 * Type of model definition.
 *
 */
public enum ModelType {

    /**
     * Map "model".
     */
    MAP(190),
    
    /**
     * Model for a map's element (inner entry).
     */
    MAP_ELEMENT(200);
    
    /**
     * The numeric codes are the serialized form that toModelType reads back, so existing codes
     * must not change or be reused.
     */
    private final int _value;
    
    private ModelType(int value) {

        _value = value;
    }
    
    /**
     * Get the value of this object that is to be used for serialization.
     *
     * @return serializable value for this element
     */
    public int getNumValue() {
        return _value;
    }
    
    /**
     * Get the text label of this model type. Used only for display.
     *
     * @return text label for model type
     */
    public String getLabel() {

        // Each constant needs a case here; a constant without one gets a null label.
        switch (this) {
        
            case MAP:
                return Messages.ModelType_MAP;
            case MAP_ELEMENT:
                return Messages.ModelType_MAP_ELEMENT;
        }

        return null;
    }
    
    /**
     * Obtain {@link ModelType ModelType} object from old integer code.
     *
     * @param oldModelType old code for model type
     * @return actual model type object
     * @throws IllegalArgumentException if <code>oldModelType</code> code is unknown
     */
    public static ModelType toModelType(int oldModelType) {

        // Linear scan over the constants; any code other than 190 or 200 throws.
        for (final ModelType modelType : values()) {
            if (modelType.getNumValue() == oldModelType) {
                return modelType;
            }
        }

        throw new IllegalArgumentException("Unknown model type " + oldModelType);
    }

}
