/*
 * Gson-filled theme values from metadata.json's MetadataTheme object, with the colours kept as the
 * JSON's strings.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
}
