/*
 * Sends one request per call over HttpURLConnection and returns the body, or, for postWithCode,
 * the body and status together. get, post and postForm differ only in method and content type, and
 * all of them go through request. request always returns a map with both keys, holding null and
 * "-1" until a reply is read. The timeouts belong to the instance and apply to every later call on
 * it.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Plain HTTP(S) calls. A reply counts only when its status is 200 and its body is not empty;
 * otherwise the body is null.
 */
public class HttpUtil {
    private static final String TAG = "ENQSDK";
    /**
     * Milliseconds; callers may lower them, as CustomPipe does with 3000.
     */
    private int mConnectTimeout = 5000;
    private int mReadTimeout = 5000;

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public String get(String url) {
        // A null body means no request body is written and no Content-Type is set.
        return request("GET", url, null, null).get("respData");
    }

    public String post(String url, String json) {
        return request("POST", url, "application/json", json).get("respData");
    }

    public String postForm(String url, String form) {
        return request("POST", url, "application/x-www-form-urlencoded", form).get("respData");
    }

    /**
     * @return "respData" (the body, or null) and "httpCode" (the status, "-1" when no reply was read)
     */
    public HashMap<String, String> postWithCode(String url, String json) {
        return request("POST", url, "application/json", json);
    }

    private HashMap<String, String> request(String method, String url, String contentType, String body) {
        HashMap<String, String> ret = new HashMap<>();
        // These defaults stand for a failure before any status arrives, such as an unreachable
        // host.
        ret.put("respData", null);
        ret.put("httpCode", "-1");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                // The utf-8 charset matches how the body bytes are encoded below.
                conn.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Recorded before the body is read, so postWithCode still returns the status of a
            // non-200 reply.
            ret.put("httpCode", String.valueOf(code));
            if (code == 200) {
                String data = readAll(conn.getInputStream());
                // An empty 200 body counts as no reply, so callers need only a null check.
                ret.put("respData", data.length() > 0 ? data : null);
            } else {
                LogUtil.e(TAG, String.format("%s %s failed, http code %d", method, url, code));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, String.format("%s %s failed:%s", method, url, e.toString()));
        } finally {
            if (conn != null) {
                // Releases the connection on success, error status and exception alike.
                conn.disconnect();
            }
        }
        return ret;
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Decoding once at the end keeps a multi-byte character intact when it spans two
            // 4096-byte reads.
            return out.toString("UTF-8");
        }
    }
}
