/*
 * Each public call picks a fresh result object whose public fields name the reply keys it wants.
 * It hands request the server method name and alternating parameter names and values. request
 * builds the URL and queues a GET on the shared Volley queue. On a zero result it copies the
 * matching reply keys into the result object by reflection, then calls onSuccess with it. Non-zero
 * results and transport errors go to onFailure.
 */
package com.galdedex.chat.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * The app's web API client. Each call is a GET of server URL + method name with the parameters as
 * a query; the reply is JSON with "result" 0 and the result's fields, or "result" and "error", the
 * name of a string resource. Replies come on the main thread.
 */
public class Net
{
    public interface OnResponseListener
    {
        void onSuccess(ResponseResult p_result);
        void onFailure(int p_intErrCode, String p_strErrorMsg);
    }

    /**
     * Holds nothing; calls whose reply carries only the result code use it directly, and
     * subclasses add public int or String fields named exactly as the reply keys.
     */
    public static class ResponseResult {}

    public static class VideoLogIndex extends ResponseResult { public int videoIndex; }

    public static class GetVideoUrl extends ResponseResult { public String roomUrl; }

    /**
     * Filled from the reply keys "Heart" and "Coin", capital letters included.
     */
    public static class HeartCoinResult extends ResponseResult { public int Heart; public int Coin; }

    public static class UserHeartResult extends ResponseResult { public int UserHeart; }

    private final RequestQueue m_queue;
    private final String m_strServerUrl;

    public Net(RequestQueue p_queue, String p_strServerUrl)
    {
        m_queue = p_queue;
        m_strServerUrl = p_strServerUrl;
    }

    public void getVideoCk(Context p_context, int p_callerId, int p_myId, OnResponseListener p_listener)
    {
        request("getVideoCk", new VideoLogIndex(), p_listener, "caller", p_callerId, "me", p_myId);
    }

    public void setVideoCk(Context p_context, int p_myId, int p_otherId, int p_state, OnResponseListener p_listener)
    {
        request("setVideoCk", new ResponseResult(), p_listener, "me", p_myId, "other", p_otherId, "state", p_state);
    }

    public void setBlock(Context p_context, int p_myId, int p_otherId, boolean p_block, OnResponseListener p_listener)
    {
        request("setBlock", new ResponseResult(), p_listener, "me", p_myId, "other", p_otherId, "block", p_block);
    }

    public void getVideoUrl(Context p_context, int p_myId, int p_otherId, int p_encoding, OnResponseListener p_listener)
    {
        request("getVideoUrl", new GetVideoUrl(), p_listener, "me", p_myId, "other", p_otherId, "encoding", p_encoding);
    }

    public void getVideoLog(Context p_context, String p_time, String p_toUser, String p_fromUser, String p_roomId, OnResponseListener p_listener)
    {
        request("getVideoLog", new VideoLogIndex(), p_listener, "time", p_time, "toUser", p_toUser, "fromUser", p_fromUser, "roomId", p_roomId);
    }

    public void getUserItem(Context p_context, int p_userId, OnResponseListener p_listener)
    {
        request("getUserItem", new HeartCoinResult(), p_listener, "user", p_userId);
    }

    public void func_setBusy(Context p_context, int p_myId, int p_otherId, int p_busy, OnResponseListener p_listener)
    {
        request("func_setBusy", new ResponseResult(), p_listener, "me", p_myId, "other", p_otherId, "busy", p_busy);
    }

    public void getVideoEndLog(Context p_context, String p_time, String p_toUser, String p_fromUser, int p_seconds, int p_videoIndex, OnResponseListener p_listener)
    {
        request("getVideoEndLog", new ResponseResult(), p_listener, "time", p_time, "toUser", p_toUser, "fromUser", p_fromUser, "seconds", p_seconds, "videoIndex", p_videoIndex);
    }

    public void msgImage(Context p_context, int p_myId, int p_otherId, OnResponseListener p_listener)
    {
        request("msgImage", new UserHeartResult(), p_listener, "me", p_myId, "other", p_otherId);
    }

    /**
     * p_params are name, value pairs. A null listener is not told the outcome; a server that
     * cannot be reached is reported as "network_error".
     */
    private void request(String p_strMethod, final ResponseResult p_result, final OnResponseListener p_listener, Object... p_params)
    {
        // The method name is appended to the server URL with no separator added, and Uri.Builder
        // encodes each value. E.g. setVideoCk with 1001, 1002 and 1 asks for the server URL
        // followed by "setVideoCk?me=1001&other=1002&state=1".
        Uri.Builder w_uri = Uri.parse(m_strServerUrl + p_strMethod).buildUpon();
        // Parameters go in pairs, so an odd trailing name with no value is dropped. String.valueOf
        // turns a boolean into "true" or "false".
        for (int i = 0; i + 1 < p_params.length; i += 2)
            w_uri.appendQueryParameter(String.valueOf(p_params[i]), String.valueOf(p_params[i + 1]));

        m_queue.add(new JsonObjectRequest(Request.Method.GET, w_uri.build().toString(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject p_json) {
                // With no listener the reply is still fetched, but its content is ignored.
                if (p_listener == null)
                    return;
                // A reply without "result" counts as -1, so it is reported as a failure, with
                // "network_error" when it also lacks "error".
                int w_nResult = p_json.optInt("result", -1);
                if (w_nResult != 0) {
                    p_listener.onFailure(w_nResult, p_json.optString("error", "network_error"));
                    return;
                }
                try {
                    // getFields sees only public fields, inherited ones included. int fields take
                    // optInt, which gives 0 for a missing key, and every other field takes
                    // optString, which gives "". E.g. {"result":0,"Heart":10,"Coin":5} fills
                    // HeartCoinResult with 10 and 5.
                    for (Field w_field : p_result.getClass().getFields())
                        w_field.set(p_result, w_field.getType() == int.class ? p_json.optInt(w_field.getName()) : p_json.optString(w_field.getName()));
                } catch (IllegalAccessException e) {
                    p_listener.onFailure(-1, "network_error");
                    return;
                }
                // The same object passed in comes back, so callers cast it to the subclass their
                // call chose.
                p_listener.onSuccess(p_result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError p_error) {
                // Volley sends unreachable servers, HTTP errors and bodies that are not JSON here,
                // and all of them are reported as -1 with "network_error".
                if (p_listener != null)
                    p_listener.onFailure(-1, "network_error");
            }
        }));
    }
}
