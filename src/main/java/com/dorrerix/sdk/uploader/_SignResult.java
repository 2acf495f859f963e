/*
 * Holds the upload authorization returned by the sign endpoint, read from the "data" object of the
 * JSON body. Missing keys become empty strings, or 0 for expire, through optString and optLong, so
 * only a body that is not JSON or has no "data" object fails, and parse then returns null instead
 * of throwing.
 */
package com.dorrerix.sdk.uploader;

import org.json.JSONException;
import org.json.JSONObject;

final class _SignResult {
    final String accessId;        // AccessKey ID
    final String policy;        // 阿里云规则
    final String signature;    // 签名
    final String callback;        // 回调
    final long expire;
    final String dir;
    final String host;            // 上传地址
    final String key;            // 阿里云存储路径

    private _SignResult(String json) throws JSONException {
        JSONObject data = new JSONObject(json)
                .optJSONObject("data");
        accessId = data.optString("accessId");
        policy = data.optString("policy");
        signature = data.optString("signature");
        callback = data.optString("callback");
        expire = data.optLong("expire");
        dir = data.optString("dir");
        host = data.optString("host");
        key = data.optString("key");
    }

    static _SignResult parse(String signResult) {
        _SignResult ret = null;
        try {
            ret = new _SignResult(signResult);
        } catch (Exception e) {
        }
        return ret;
    }
}
