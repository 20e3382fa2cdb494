/*
 * Carries one user's profile and settings in three forms. save writes 15 preference keys, and load
 * reads them back with the same defaults as the field initializers. A JSON object holds nine of
 * the fields under snake_case keys for sending to peers. Java serialization lets the object ride
 * in Intent extras. Balances, NewUser and the notification switches are left out of the JSON form.
 */
package com.galdedex.chat.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.net.URLDecoder;

/**
 * A user: the signed-in one, saved in SharedPreferences "UserInfo", or a peer read from a packet.
 */
public class UserInfo implements Serializable
{
    /**
     * 0 means no user; isValid and the load fallback both rely on it.
     */
    public int UserId = 0;
    public String NickName = "";
    public String ImageUrl = "";
    public int Sex = 0;                 // 1 is female
    public int Age = 0;                 // birth year
    public int VipLevel = 0;            // 0 to 4
    public int Vip = 0;
    public String FlagCode = "";
    public int CallHeart = 0;
    public int Heart = 0;
    public int Coin = 0;
    public boolean NewUser = false;
    /**
     * 1 by default, and load falls back to 1 too, so an unsaved user has all three on.
     */
    public int Notification = 1;
    public int NotiSound = 1;
    public int NotiVibration = 1;

    public boolean isValid()
    {
        return UserId > 0;
    }

    /**
     * Every getter default equals the field initializer, so an empty or missing "UserInfo" file
     * yields the same object as new UserInfo(), with isValid false.
     */
    public static UserInfo load(Context p_context)
    {
        SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        UserInfo w_user = new UserInfo();
        w_user.UserId = w_sp.getInt("UserId", 0);
        w_user.NickName = w_sp.getString("NickName", "");
        w_user.ImageUrl = w_sp.getString("ImageUrl", "");
        w_user.Sex = w_sp.getInt("Sex", 0);
        w_user.Age = w_sp.getInt("Age", 0);
        w_user.VipLevel = w_sp.getInt("VipLevel", 0);
        w_user.Vip = w_sp.getInt("Vip", 0);
        w_user.FlagCode = w_sp.getString("FlagCode", "");
        w_user.CallHeart = w_sp.getInt("CallHeart", 0);
        w_user.Heart = w_sp.getInt("Heart", 0);
        w_user.Coin = w_sp.getInt("Coin", 0);
        w_user.NewUser = w_sp.getBoolean("NewUser", false);
        w_user.Notification = w_sp.getInt("Notification", 1);
        w_user.NotiSound = w_sp.getInt("NotiSound", 1);
        w_user.NotiVibration = w_sp.getInt("NotiVibration", 1);
        return w_user;
    }

    /**
     * apply writes the file in the background but updates the in-memory preferences at once, so a
     * load in the same process right after sees the new values.
     */
    public void save(Context p_context)
    {
        p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putInt("UserId", UserId)
                .putString("NickName", NickName)
                .putString("ImageUrl", ImageUrl)
                .putInt("Sex", Sex)
                .putInt("Age", Age)
                .putInt("VipLevel", VipLevel)
                .putInt("Vip", Vip)
                .putString("FlagCode", FlagCode)
                .putInt("CallHeart", CallHeart)
                .putInt("Heart", Heart)
                .putInt("Coin", Coin)
                .putBoolean("NewUser", NewUser)
                .putInt("Notification", Notification)
                .putInt("NotiSound", NotiSound)
                .putInt("NotiVibration", NotiVibration)
                .apply();
    }

    /**
     * The fields a peer's call screen and notification show.
     */
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject w_json = new JSONObject();
        w_json.put("user_id", UserId);
        w_json.put("nickname", NickName);
        w_json.put("image_url", ImageUrl);
        w_json.put("sex", Sex);
        w_json.put("age", Age);
        w_json.put("vip_level", VipLevel);
        w_json.put("vip", Vip);
        w_json.put("flag_code", FlagCode);
        w_json.put("call_heart", CallHeart);
        return w_json;
    }

    /**
     * user_id is required: getInt throws JSONException when it is missing or cannot be read as a
     * number, while the other keys fall back to "" or 0. Fields the JSON form does not carry keep
     * their initializers, e.g. Notification stays 1 and Coin 0.
     */
    public static UserInfo fromJSONObject(JSONObject p_json) throws JSONException
    {
        UserInfo w_user = new UserInfo();
        w_user.UserId = p_json.getInt("user_id");
        w_user.NickName = p_json.optString("nickname");
        w_user.ImageUrl = p_json.optString("image_url");
        w_user.Sex = p_json.optInt("sex");
        w_user.Age = p_json.optInt("age");
        w_user.VipLevel = p_json.optInt("vip_level");
        w_user.Vip = p_json.optInt("vip");
        w_user.FlagCode = p_json.optString("flag_code");
        w_user.CallHeart = p_json.optInt("call_heart");
        return w_user;
    }

    /**
     * The same as fromJSONObject, with the strings URL-decoded.
     */
    public static UserInfo fromJSONObjectDecode(JSONObject p_json) throws JSONException
    {
        UserInfo w_user = fromJSONObject(p_json);
        w_user.NickName = decode(w_user.NickName);
        w_user.ImageUrl = decode(w_user.ImageUrl);
        w_user.FlagCode = decode(w_user.FlagCode);
        return w_user;
    }

    private static String decode(String p_str)
    {
        try {
            // Turns %XX sequences into UTF-8 characters and '+' into a space, e.g. "Peer%20A"
            // becomes "Peer A".
            return URLDecoder.decode(p_str, "utf-8");
        } catch (Exception e) {
            // Malformed escapes such as a lone "%" make decode throw; the raw string is then kept
            // instead of failing the whole packet.
            return p_str;
        }
    }
}
