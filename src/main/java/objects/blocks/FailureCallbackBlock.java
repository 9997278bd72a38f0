/*
 * Callback receiving an OkHttp Call together with an IOException.
 */
package objects.blocks;

import java.io.IOException;

import okhttp3.Call;

public interface FailureCallbackBlock {

    void call(Call call, IOException exception);
}
