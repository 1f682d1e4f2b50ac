/*
 * Streams a file as an OkHttp request body and reports upload progress to a ProgressCallback after
 * each chunk. The file, content type, callback and owning HttpRequest are package fields that must
 * be set before OkHttp writes the body. The file's size is declared as the content length.
 */
package org.dalsaren.laboratoryfree.request;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.dalsaren.laboratoryfree.request.callback.ProgressCallback;

class UploadRequestBody extends RequestBody {

    File file;
    MediaType contentType;
    ProgressCallback callback;
    HttpRequest request;


    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public long contentLength() {
        return this.file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(this.file);
            Buffer buf = new Buffer();
            long total = contentLength();
            long read;
            long current = 0;
            // Copies at most 2048 bytes per read. For a 5000-byte file, progress is reported at
            // 2048, 4096 and 5000 bytes, with fractions of about 0.41, 0.82 and 1.0, on whichever
            // thread OkHttp writes the body.
            while ((read = source.read(buf, 2048)) != -1) {
                sink.write(buf, read);
                current += read;
                callback.onProgress(total, current, ((double) current) / (double) total);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("HttpRequest", this.request.logName + "==>>上传出错,错误信息:" + e.toString());
            // The error is logged with the request's name and rethrown so the call fails; the
            // finally block closes the file source on both paths.
            throw e;
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }
}
