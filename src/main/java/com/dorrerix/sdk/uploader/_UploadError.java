package com.dorrerix.sdk.uploader;

import org.json.JSONException;
import org.json.JSONObject;

final class _UploadError {
    int code;
    String message;

    /**
     * Reads code and message from the "error" object. A body that is not JSON, or has no "error"
     * object, gives code -1 and a fixed message.
     */
    _UploadError(String json) {
        try {
            JSONObject jsonObject;
            JSONObject obj = new JSONObject(json);
            jsonObject = obj.getJSONObject("error");
            code = jsonObject.optInt("code");
            message = jsonObject.optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            code = -1;
            message = "Upload result parse Error!";
        }
    }
}
