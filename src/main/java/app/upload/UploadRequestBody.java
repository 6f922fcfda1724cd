/*
 * Sends an upload task's payload as a gzip-compressed JSON request body. OkHttp takes the type
 * from contentType and calls writeTo, which reads task.payload only when the body is sent.
 */
package app.upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * The upload body: the task's payload, gzip-compressed.
 */
public final class UploadRequestBody extends RequestBody {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final UploadTask task;

    public UploadRequestBody(UploadTask task) {
        this.task = task;
    }

    @Override
    public MediaType contentType() {
        return JSON;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Closing the gzip sink ends the stream with its trailer, so the try-with-resources is
        // needed.
        try (BufferedSink gzip = Okio.buffer(new GzipSink(sink))) {
            gzip.writeUtf8(task.payload);
        }
    }
}
