/*
 * Picks the OkHttp adapter when the given class is named okhttp3.OkHttpClient, and the HttpRequest
 * adapter for any other class.
 */
package com.dorrerix.sdk.uploader;

import android.text.TextUtils;

final class _UploaderFactory {
    static _IUploader createInstance(Class<?> clazz) {
        if (TextUtils.equals(clazz.getName(), _OkhttpAdapter.CLAZZ)) {
            return new _OkhttpAdapter();
        } else {
            // 默认使用内置 HttpConnection
            return new _HttpURLConnectionAdapter();
        }
    }
}
