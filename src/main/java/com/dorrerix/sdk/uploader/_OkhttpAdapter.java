/*
 * Uploads one file per enqueue call through OkHttp, blocking the caller's thread on each
 * Call.execute. A GET to the request URI, with its headers plus privacy and uuid query parameters,
 * fetches a signed policy; a multipart POST then sends the policy, file metadata and the file to
 * the host the policy names, streaming the file through CountingFileRequestBody for progress. The
 * current Call for each UUID is kept in mCallMap so cancel and cancelAll can abort it and report
 * onCancelled.
 */
package com.dorrerix.sdk.uploader;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class _OkhttpAdapter implements _IUploader {

    static final String CLAZZ = "okhttp3.OkHttpClient";

    private UploadConfig mUploadConfig;
    private UploadListener mUploadListener;
    /**
     * Built once on the first init; later init calls replace the config and listener but keep the
     * client with its first timeouts.
     */
    private OkHttpClient mOkHttpClient;
    private Map<String, Call> mCallMap = new ConcurrentHashMap<>();

    @Override
    public void init(UploadConfig config, UploadListener listener) {
        mUploadConfig = config;
        mUploadListener = listener;
        if (mOkHttpClient == null) {
            // Config timeouts are read as milliseconds, and the write timeout reuses the read
            // timeout value.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(mUploadConfig.getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(mUploadConfig.getReadTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(mUploadConfig.getReadTimeout(), TimeUnit.MILLISECONDS);
            mOkHttpClient = builder.build();
        }
    }

    @Override
    public void enqueue(Request request) {
        UploadFile uploadFile;
        String uuid = request.getUploadFile().getUUID();
        mUploadListener.onStarted(uuid);
        Headers.Builder headersBuilder = new Headers.Builder();
        List<Pair<String, String>> requestHeaders = request.getRequestHeaders();
        for (Pair<String, String> header : requestHeaders) {
            headersBuilder.add(header.first, header.second);
        }

        // The query is appended after a literal "?", so a URI u, privacy p and uuid x give
        // u?privacy=p&uuid=x, with each value inserted in its string form.
        StringBuilder sb = new StringBuilder(request.getUri().toString());
        sb.append("?")
                .append("privacy=").append(request.getPrivacy()).append("&")
                .append("uuid=").append(uuid);

        String signUrl = sb.toString();
        okhttp3.Request signRequest = new okhttp3.Request.Builder()
                .url(signUrl)
                .headers(headersBuilder.build())
                .build();

        String result = null;
        _SignResult signResult = null;
        try {
            Call call = mOkHttpClient.newCall(signRequest);
            // Registered before execute so cancel can reach the call while execute is blocked.
            mCallMap.put(uuid, call);
            Response response = call.execute();
            if (response.isSuccessful()) {
                result = response.body()
                        .string();
                signResult = _SignResult.parse(result);
            } else {
                // A non-2xx reply is closed unread and leaves signResult null.
                response.close();
            }
        } catch (IOException e) {
            // signResult also stays null here, so the check below follows this onError with a
            // second one reading "Sign failed!".
            mUploadListener.onError(uuid, -1, e.getMessage());
        }

        mCallMap.remove(uuid);

        if (signResult == null) {
            mUploadListener.onError(uuid, -1, "Sign failed!");
            return;
        }

        uploadFile = request.getUploadFile();
        // MediaType.parse returns null for a MIME string it cannot parse, and the file part then
        // goes out without a Content-Type.
        CountingFileRequestBody requestBody = new CountingFileRequestBody(
                uuid,
                uploadFile.mSourceFile,
                MediaType.parse(uploadFile.mMimeType));
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("OSSAccessKeyId", signResult.accessId)
                .addFormDataPart("policy", signResult.policy)
                .addFormDataPart("Signature", signResult.signature)
                .addFormDataPart("callback", signResult.callback)
                .addFormDataPart("key", signResult.key)
                .addFormDataPart("x:uuid", uploadFile.getUUID())
                .addFormDataPart("x:biz", uploadFile.mBizName)
                .addFormDataPart("x:type", String.valueOf(uploadFile.mMediaType))
                .addFormDataPart("x:original-filename", uploadFile.mFileName)
                .addFormDataPart("x:encryption-key", uploadFile.mEncryptionKey);
        if (uploadFile instanceof UploadFile.Voice) {
            UploadFile.Voice voice = (UploadFile.Voice) uploadFile;
            builder.addFormDataPart("x:duration", String.valueOf(voice.mDuration));
        }
        if (uploadFile instanceof UploadFile.Image) {
            UploadFile.Image image = (UploadFile.Image) uploadFile;
            int width = image.mWidth;
            int height = image.mHeight;
            // A zero width or height drops both dimension fields, unlike the HttpRequest adapter,
            // which always sends them.
            if (width != 0 && height != 0) {
                builder.addFormDataPart("x:image-width", String.valueOf(width))
                        .addFormDataPart("x:image-height", String.valueOf(height));
            }
        }
        // The file part is added after every text field and is named after the source file, not
        // mFileName.
        MultipartBody uploadBody = builder
                .addFormDataPart("file", uploadFile.mSourceFile.getName(), requestBody)
                .build();
        okhttp3.Request uploadRequest = new okhttp3.Request.Builder()
                .url(signResult.host)
                .post(uploadBody)
                .build();

        try {
            Call call = mOkHttpClient.newCall(uploadRequest);
            // The upload call takes over the uuid's map entry, which was removed after the sign
            // step.
            mCallMap.put(uuid, call);
            Response response = call.execute();
            if (response.isSuccessful()) {
                result = response.body()
                        .string();
                UploadResult ret = UploadResult.parse(result);
                // A 2xx body that UploadResult.parse rejects is read as an error document by
                // _UploadError.
                if (ret == null) {
                    _UploadError error = new _UploadError(result);
                    mUploadListener.onError(uuid, error.code, error.message);
                } else {
                    mUploadListener.onSuccess(uuid, ret);
                }
            } else {
                response.close();
                mUploadListener.onError(uuid, -1, "Upload failed!");
            }
        } catch (IOException e) {
            // A cancelled call also lands here, since OkHttp's execute throws IOException once the
            // call is cancelled.
            mUploadListener.onError(uuid, -1, e.getMessage());
        }

        mCallMap.remove(uuid);
    }

    @Override
    public void cancel(String uuid) {
        // Removing before cancelling means a second cancel for the same uuid finds nothing, so
        // onCancelled fires only once.
        Call call = mCallMap.remove(uuid);
        if (call != null) {
            call.cancel();
            mUploadListener.onCancelled(uuid);
        }
    }

    @Override
    public void cancelAll() {
        // Each registered call is cancelled and reported through onCancelled before the map is
        // emptied; an empty map does nothing.
        if (!mCallMap.isEmpty()) {
            for (Map.Entry<String, Call> entry : mCallMap.entrySet()) {
                entry.getValue()
                        .cancel();
                mUploadListener.onCancelled(entry.getKey());
            }
            mCallMap.clear();
        }
    }

    @Override
    public void release() {
    }

    /**
     * Streams the file as the request body and reports the running byte total after each chunk is
     * sent.
     */
    private class CountingFileRequestBody extends RequestBody {

        private final String id;
        private final File file;
        private final MediaType mediaType;

        CountingFileRequestBody(String id, File file, MediaType contentType) {
            this.id = id;
            this.file = file;
            mediaType = contentType;
        }

        @Override
        public long contentLength() {
            // File.length() is 0 for a missing file, so the declared length is then 0.
            return file.length();
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Source source = null;
            try {
                // The length is cast to int, so progress totals are exact only up to 2^31-1 bytes.
                // Each read moves at most 20 KiB into the sink's buffer; for a 50,000-byte file
                // the last onProgress reports 50000 of 50000.
                int length = (int) contentLength();
                source = Okio.source(file);
                int total = 0;
                long read;
                while ((read = source.read(sink.buffer(), 20 * 1024)) != -1) {
                    total += read;
                    // Flushing each chunk before reporting makes the total count bytes passed down
                    // toward the connection rather than bytes held in the buffer.
                    sink.flush();
                    mUploadListener.onProgress(id, total, length);
                }
            } catch (IOException e) {
                // IOException is rethrown so OkHttp fails the call; any other exception is wrapped
                // in one.
                throw e;
            } catch (Exception e0) {
                throw new IOException(e0);
            } finally {
                // source is null if Okio.source failed, so the file is closed only when it was
                // opened.
                if (source != null) {
                    Util.closeQuietly(source);
                }
            }
        }
    }
}
