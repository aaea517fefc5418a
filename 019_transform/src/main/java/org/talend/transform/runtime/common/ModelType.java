/*
 * Maps the numeric model codes 190 and 200 to the two constants and gives each constant a display
 * label from Messages.
 */
package org.talend.transform.runtime.common;

public enum ModelType {
    MAP(190), MAP_ELEMENT(200);
    
    private final int _value;
    
    ModelType(int value) {
        _value = value;
    }
    
    public int getNumValue() { return _value; }

    public String getLabel() {
        switch(this) {
        case MAP:
            return Messages.ModelType_MAP;
        case MAP_ELEMENT:
            return Messages.ModelType_MAP_ELEMENT;
        }
        return null;
    }
    
    /**
     * Scans the constants one by one; any code other than 190 or 200 throws
     * IllegalArgumentException rather than returning null.
     */
    public static ModelType toModelType(int oldModelType) {
        for(ModelType modelType : ModelType.values()) {
            if (modelType.getNumValue() == oldModelType)
                return modelType;
        }
        throw new IllegalArgumentException("Unknown model type "+oldModelType);
    }
}
