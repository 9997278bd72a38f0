/*
 * Adapts an OkHttp Callback to two blocks: an HTTP 200 reply goes to the response block, while
 * network failures and every other status go to the failure block.
 */
package objects;

import java.io.IOException;

import objects.blocks.FailureCallbackBlock;
import objects.blocks.ResponseCallbackBlock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CCCallback implements Callback {
    private ResponseCallbackBlock responseBlock;
    private FailureCallbackBlock failBlock;

    public CCCallback(ResponseCallbackBlock response, FailureCallbackBlock fail) {
        this.responseBlock = response;
        this.failBlock = fail;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        failBlock.call(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.code() == 200) {
            responseBlock.call(call, response);
        } else {
            // A non-200 reply becomes an IOException whose message is the response body text, and
            // the body is read before the close below.
            failBlock.call(call, new IOException(response != null ? response.body().string() : "Time Out!"));
        }
        response.close();
    }
}
