/*
 * Posts one payload over HTTP and, when the post fails, hands the payload to a message handler
 * instead of retrying itself. run builds the request body from this task, sends it with a new
 * OkHttpClient, logs the response text, and sends a non-2xx status down the same failure path as a
 * network error.
 */
package app.upload;

import android.os.Message;
import android.util.Log;

import java.io.IOException;

import app.analysis.AnalysisHelper;

import attribution.AttributionClient;

import result.ResultHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends one upload per run. The request always goes to AttributionClient.ENDPOINT_URL.
 */
public final class UploadTask implements Runnable{

    public final AnalysisHelper helper;
    /**
     * Kept so the failure path can pass on the exact text that was meant to be sent.
     */
    public final String payload;

    public  UploadTask(AnalysisHelper helper, String payload) {
        this.helper = helper;
        this.payload = payload;
    }

    @Override
    public final void run() {
        UploadRequestBody requestBody = new UploadRequestBody(this);
        Request request = new Request.Builder().url(AttributionClient.ENDPOINT_URL ).header("Content-Encoding", "gzip").post(requestBody).build();
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true);

            // 创建 OkHttpClient 实例
            OkHttpClient client = builder.build();

            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                // string() reads the whole body, which OkHttp lets be read only once.
                Log.i("Y1 ANALYSIS RESULT", response.body().string());
            }
            if (!response.isSuccessful()) {
                // Throwing here sends HTTP errors to the same catch block as network failures.
                throw new IOException("HTTP " + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException or a non-2xx response gives the payload back to ResultHandler.handler.
            Message message = new Message();
            message.what = 10086;
            message.obj = payload;
            ResultHandler.handler.sendMessage(message);
        }

    }

}
