/*
 * Maps each feature constant to a fixed camel-case string key, readable through the public final
 * field or its Lombok-generated getter.
 */
package app.reporting;

import lombok.Getter;
import org.jetbrains.annotations.NotNull;

public enum Feature
{
    ACTIVATION("activation"),
    CAMERA("camera"),
    DETECT_IN_VIDEO("detectInVideo"),
    DETECT_IN_IMAGE("detectInImage"),
    TEXT_SEARCH("textSearch"),
    DATABASE("database"),
    PRODUCT_CODE("productCode");

    @Getter
    @NotNull
    public final String key;

    private Feature(String key)
    {
        this.key = key;
    }

}
