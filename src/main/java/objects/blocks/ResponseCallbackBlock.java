/*
 * Callback receiving an OkHttp Call and its Response; it may throw IOException.
 */
package objects.blocks;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public interface ResponseCallbackBlock {

    void call(Call call, Response response) throws IOException;
}
