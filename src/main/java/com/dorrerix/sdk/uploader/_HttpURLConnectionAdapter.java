/*
 * Uploads one file per enqueue call in two blocking steps on the caller's thread: a GET to the
 * request URI with its headers fetches a signed policy, then a multipart POST sends that policy,
 * the file's metadata and the file itself to the host the policy names. The listener gets
 * onStarted first, onProgress as the file stream is read, then onSuccess or onError. mCallMap
 * holds the HttpRequest in flight under the file's UUID while each step runs.
 */
package com.dorrerix.sdk.uploader;

import android.util.Pair;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class _HttpURLConnectionAdapter implements _IUploader {

    static final String CLAZZ = "com.github.kevinsawicki.http.HttpRequest";

    private UploadConfig mUploadConfig;
    private UploadListener mUploadListener;
    /**
     * A ConcurrentHashMap, so cancel and cancelAll may run on other threads while enqueue adds and
     * removes entries.
     */
    private Map<String, HttpRequest> mCallMap = new ConcurrentHashMap<>();

    @Override
    public void init(UploadConfig config, UploadListener listener) {
        // enqueue dereferences both fields, so init must run before it.
        mUploadConfig = config;
        mUploadListener = listener;
    }

    @Override
    public void enqueue(Request request) {
        UploadFile uploadFile;

        String uuid = request.getUploadFile().getUUID();
        mUploadListener.onStarted(uuid);
        // The sign GET sends the URI as given; unlike the OkHttp adapter it adds no privacy or
        // uuid query parameters.
        HttpRequest signRequest = HttpRequest.get(request.getUri().toString())
                .connectTimeout(mUploadConfig.getConnectTimeout())
                .readTimeout(mUploadConfig.getReadTimeout());

        List<Pair<String, String>> requestHeaders = request.getRequestHeaders();
        for (Pair<String, String> header : requestHeaders) {
            signRequest.header(header.first, header.second);
        }

        _SignResult signResult = null;
        mCallMap.put(uuid, signRequest);
        // ok() sends the request and waits for the reply. It is true only for HTTP 200, and any
        // other status, or a network failure, reports "Sign failed!".
        try {
            if (signRequest.ok()) {
                signResult = _SignResult.parse(signRequest.body());
            }
        } catch (HttpRequest.HttpRequestException e) {
            e.printStackTrace();
        }

        // signResult stays null for a non-200 reply, an HttpRequestException, or a body that
        // _SignResult.parse rejects, and all three end here.
        if (signResult == null) {
            mUploadListener.onError(uuid, -1, "Sign failed!");
            mCallMap.remove(uuid);
            return;
        }

        mCallMap.remove(uuid);

        String result = null;
        uploadFile = request.getUploadFile();
        HttpRequest uploadRequest = HttpRequest.post(signResult.host)
                .connectTimeout(mUploadConfig.getConnectTimeout())
                .readTimeout(mUploadConfig.getReadTimeout());

        // The first five parts come from the sign reply and authorize the POST; the x: parts carry
        // the file's metadata.
        uploadRequest.part("OSSAccessKeyId", signResult.accessId);
        uploadRequest.part("policy", signResult.policy);
        uploadRequest.part("Signature", signResult.signature);
        uploadRequest.part("callback", signResult.callback);
        uploadRequest.part("key", signResult.key);
        uploadRequest.part("x:uuid", uploadFile.getUUID());
        uploadRequest.part("x:biz", uploadFile.mBizName);
        uploadRequest.part("x:type", uploadFile.mMediaType);
        uploadRequest.part("x:original-filename", uploadFile.mFileName);
        uploadRequest.part("x:encryption-key", uploadFile.mEncryptionKey);

        // Voice and Image files add their own fields; any other UploadFile sends only the common
        // ones. Image width and height are sent even when zero.
        if (uploadFile instanceof UploadFile.Voice) {
            UploadFile.Voice voice = (UploadFile.Voice) uploadFile;
            uploadRequest.part("x:duration", voice.mDuration);
        }

        if (uploadFile instanceof UploadFile.Image) {
            UploadFile.Image image = (UploadFile.Image) uploadFile;
            uploadRequest.part("x:image-width", image.mWidth);
            uploadRequest.part("x:image-height", image.mHeight);
        }

        try {
            FileInputStream is = new FileInputStream(uploadFile.mSourceFile);
            long length = uploadFile.mSourceFile.length();
            // The length is cast to int, so progress totals hold only for files up to 2^31-1
            // bytes. A missing file reports "Upload failed!" and sends nothing.
            uploadRequest.part("file", new ProcessInputStream(uuid, is, (int) length));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mUploadListener.onError(uuid, -1, "Upload failed!");
            return;
        }

        try {
            if (uploadRequest.ok()) {
                System.out.println("Status was updated");
            }

            mCallMap.put(uuid, uploadRequest);
            // A 200 reply whose body UploadResult.parse rejects is read as an error document by
            // _UploadError, and its code and message go to onError.
            if (uploadRequest.ok()) {
                result = uploadRequest.body();
                UploadResult ret = UploadResult.parse(result);
                if (ret == null) {
                    _UploadError error = new _UploadError(result);
                    mUploadListener.onError(uuid, error.code, error.message);
                } else {
                    mUploadListener.onSuccess(uuid, ret);
                }
            } else {
                mUploadListener.onError(uuid, -1, "Upload failed!");
            }
        } catch (HttpRequest.HttpRequestException e) {
            mUploadListener.onError(uuid, -1, "Upload failed!");
        }
        mCallMap.remove(uuid);
    }

    /**
     * Only drops the map entry: nothing is called on the HttpRequest and no onCancelled is fired.
     */
    @Override
    public void cancel(String uuid) {
        mCallMap.remove(uuid);
    }

    @Override
    public void cancelAll() {
        mCallMap.clear();
    }

    @Override
    public void release() {
    }

    /**
     * Buffers the file stream in 20 KiB and reports the running byte total to onProgress on each
     * read that returns data.
     */
    public class ProcessInputStream extends BufferedInputStream {
        private String id;
        private int size;
        private int bytesRead = 0;

        public ProcessInputStream(String id, InputStream in, int size) {
            super(in, 20 * 1024);
            this.id = id;
            this.size = size;
        }

        @Override
        public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            // End of stream (-1) and empty reads report nothing. For a 50,000-byte file read as
            // 20,480, 20,480 and 9,040 bytes, onProgress gets 20480, 40960 and 50000, each against
            // size 50000.
            int read = super.read(buffer, byteOffset, byteCount);
            if (read > 0) {
                bytesRead += read;
                mUploadListener.onProgress(id, bytesRead, size);
            }
            return read;
        }
    }
}
