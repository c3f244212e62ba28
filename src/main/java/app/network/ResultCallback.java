/*
 * Callback that receives either a typed result on success or a non-null error message.
 */
package app.network;

import org.jetbrains.annotations.NotNull;

public interface ResultCallback<T>
{
    void onSuccess(T result);

    void onError(@NotNull String msg);
}
