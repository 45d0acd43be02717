/*
 * Builds an OkHttp Request step by step around one Request.Builder. A setEntity variant picks the
 * method and body (form POST, JSON POST, PATCH or DELETE), or for GET stores an encoded query
 * string. setUrl then attaches the URL, and build() produces the request. setEntityForGET must run
 * before setUrl, because setUrl reads the stored query string.
 */
package com.app.jagles.okhttp;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class JARequestBuild {
    private static final String MEDIA_TYPE_JSON = "application/json; charset=utf-8";
    private static final String TAG = "JARequestBuild";
    private Request mRequest;
    private String mUrlHashMap;
    private Request.Builder mReBuilder;

    public JARequestBuild() {
        mReBuilder = new Request.Builder();

        // The default tag is the creation time in milliseconds; setTag replaces it.
        mReBuilder.tag(System.currentTimeMillis());
    }

    public void setEntity(HashMap<String, Object> hashMap) {
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : hashMap.keySet()) {
            // Values become strings by concatenation, so a null value is sent as "null".
            builder.add(key, "" + hashMap.get(key));
        }
        RequestBody formBody = builder.build();

        mReBuilder.post(formBody);
    }

    public void setEntityForGET(HashMap<String, Object> hashMap) {
        StringBuffer stringBuffer = new StringBuffer();
        for (String key : hashMap.keySet()) {
            Object value = hashMap.get(key);
            // Only String values are URL-encoded; keys and other values are appended as their
            // string form.
            if (value instanceof String) {
                try {
                    value = URLEncoder.encode((String) value, "utf-8");
                    // URLEncoder writes spaces as '+', and a literal '+' becomes %2B, so only
                    // spaces change here: "a b" becomes "a+b", then "a%20b".
                    value = ((String) value).replaceAll("\\+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            stringBuffer.append("&");
            stringBuffer.append(key);
            stringBuffer.append("=");
            stringBuffer.append(value);
        }
        // 去掉开头多余的"&"
        if (stringBuffer.length() > 0) {
            // For {a=1, b="x y"} the buffer is "&a=1&b=x%20y", which becomes "a=1&b=x%20y"; pair
            // order follows HashMap iteration.
            stringBuffer.deleteCharAt(0);
        }
        mUrlHashMap = stringBuffer.toString();
    }

    public void setEntityForPatch(String jsonParams) {
        RequestBody body = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), jsonParams);
        mReBuilder.patch(body);
    }

    public void setEntityForDelete(String jsonParams) {
        RequestBody body = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), jsonParams);
        mReBuilder.delete(body);
    }

    public void setEntity(String jsonParams) {
        RequestBody body = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), jsonParams);
        mReBuilder.post(body);
    }

    public void setUrl(String url) {
        // With no query string, the URL is used as given.
        if (!TextUtils.isEmpty(mUrlHashMap)) {
            mReBuilder.url(url + "?" + mUrlHashMap);
        } else {
            mReBuilder.url(url);
        }
    }

    public void setTag(Object tag) {
        mReBuilder.tag(tag);
    }

    public Request build() {
        // Each call builds a new Request from the current builder state and keeps the latest one
        // in mRequest.
        mRequest = mReBuilder.build();
        return mRequest;
    }
}
