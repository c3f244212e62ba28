/*
 * Checked exception carrying a possibly null message plus an integer code fixed at construction.
 */
package app.network;

import lombok.Getter;
import org.jetbrains.annotations.Nullable;

public final class CodedException extends Exception
{
    @Getter
    public final int code;

    public CodedException(@Nullable String message, int code)
    {
        super(message);
        this.code = code;
    }
}
