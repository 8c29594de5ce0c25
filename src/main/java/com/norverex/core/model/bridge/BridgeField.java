/*
 * Describes one input field a bridge needs, such as a username or password, with its type, labels,
 * required flag, default and current value, validation pattern and position. The display name and
 * the name sent to the server are kept apart, so a field can be labelled differently from the key
 * used in the request.
 */
package com.norverex.core.model.bridge;

public class BridgeField {
    private BridgeFieldType mFieldType;
    private String mFieldName;
    private boolean mRequiredField;
    private String mFieldDefaultValue;
    private String mValue;
    private String mRegex;
    /**
     * Order of this field among the bridge's fields, taken as given by the creator.
     */
    private int mPosition;
    private String mFieldSentToServer;

    public BridgeField(BridgeFieldType bridgeFieldType, String fieldName, boolean isRequiredField,
                       String aFieldDefaultValue, String aValue, String regExp, int curretnPosition,
                       final String aFieldNameSentToServer) {

        mFieldType = bridgeFieldType;
        mFieldName = fieldName;
        mRequiredField = isRequiredField;
        mFieldDefaultValue = aFieldDefaultValue;
        mValue = aValue;
        mRegex = regExp;
        mPosition = curretnPosition;
        mFieldSentToServer = aFieldNameSentToServer;
    }

    /**
     * Builds a copy with new String instances; every string field of the source must be non-null,
     * since new String(null) throws NullPointerException.
     */
    public BridgeField(final BridgeField aSrcField) {
        mFieldType = aSrcField.mFieldType;
        mFieldName = new String(aSrcField.mFieldName);
        mRequiredField = aSrcField.mRequiredField;
        mFieldDefaultValue = new String(aSrcField.mFieldDefaultValue);
        mValue = new String(aSrcField.mValue);
        mRegex = new String(aSrcField.mRegex);
        mPosition = aSrcField.mPosition;
        mFieldSentToServer = new String(aSrcField.mFieldSentToServer);
    }
    
    public BridgeFieldType getFieldType() {
        return mFieldType;
    }

    public String getValue() {
        return mValue;
    }

    public String getRegex() {
        return mRegex;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getServerFieldName() {
        return mFieldSentToServer;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public boolean isRequiredField() {
        return mRequiredField;
    }

    public void setFieldDefaultValue(String fieldDefaultValue) {
        mFieldDefaultValue = fieldDefaultValue;
    }

    public String getFieldDefaultValue() {
        return mFieldDefaultValue;
    }

    @Override
    public String toString() {
        return mFieldName +" " + mRequiredField;
    }

    /**
     * A field is masked when its type is PASSWORD or its name is "password" in any letter case, so
     * a STRING field named "Password" is also masked.
     */
    public boolean requiresMasking() {
        return mFieldType.equals(BridgeFieldType.PASSWORD) || "password".equalsIgnoreCase(mFieldName);
    }
}
