/*
 * Sends one blocking POST per query, on the calling thread, to the config server named by
 * ConfigManager, carrying the credentials set by init. The connection is closed first, and then
 * the callback gets either the reply body or a failure JSON. Nothing is cached, so each query goes
 * to the network.
 */
package com.belmeno.tgpa.bgdownload.proxy;

import android.content.Context;

import com.belmeno.tgpa.bgdownload.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Asks the config server for the games' settings.
 */
public class ProxyManager {

    private static final String TAG = "TGPA_BD_ProxyManager";
    private static final ProxyManager instance = new ProxyManager();

    /**
     * Null until init. org.json drops a key put with null, so before init the request simply lacks
     * appId and appKey.
     */
    private String appId;
    private String appKey;

    public static ProxyManager getInstance() {
        return instance;
    }

    public void init(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * POSTs {"appId","appKey","key","games"} to <server>/tgpa/queryConfig and hands the reply's body
     * to cb; a failed call or a status other than 200 hands {"ret":-1,"msg":...} instead.
     */
    public void queryConfig(Context context, String key, ArrayList<String> games, ProxyCallback cb) {
        String response;
        HttpURLConnection conn = null;
        try {
            JSONObject req = new JSONObject();
            req.put("appId", appId);
            req.put("appKey", appKey);
            req.put("key", key);
            req.put("games", new JSONArray(games));
            // With no server configured this becomes the bare path "/tgpa/queryConfig". URL
            // rejects it, and the catch turns it into a failure reply.
            conn = (HttpURLConnection) new URL(ConfigManager.getInstance().getServer() + "/tgpa/queryConfig").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Needed before getOutputStream so the connection sends the JSON as the request body.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // For example, a 503 gives {"ret":-1,"msg":"HTTP 503"}; the error body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                response = failure("HTTP " + code);
            } else {
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        body.write(buf, 0, n);
                    }
                    response = body.toString("UTF-8");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "queryConfig: " + e);
            response = failure(e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        cb.onResponse(response);
    }

    private static String failure(String msg) {
        try {
            // The fallback string covers a put that throws, so the reply stays JSON with ret -1
            // either way.
            return new JSONObject().put("ret", -1).put("msg", msg).toString();
        } catch (Exception e) {
            return "{\"ret\":-1}";
        }
    }
}
