/*
 * Maps a path's extension to a MIME type through Android's MimeTypeMap, falling back to
 * application/octet-stream when there is no extension or it is unknown.
 */
package com.dorrerix.sdk.uploader;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

final class _Utils {

    private _Utils() {
    }

    static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }
}
