/*
 * Holds one signalling packet between two users and converts it to and from JSON text.
 * toJSONString writes the type and subtype as enum ordinals, the current time as sendtime, both
 * users and the content, but it does not write the encoding. fromJSONString reads these fields
 * back, URL-decoding the users and content when encoding is 1, and returns null for malformed
 * JSON, missing required keys or ordinals out of range. Because types travel as ordinals,
 * reordering or inserting enum constants changes what existing packets mean.
 */
package com.galdedex.chat.xmpp;

import com.galdedex.chat.data.UserInfo;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppPacket
{
    /**
     * The order of these constants is part of the wire format: Check is sent as 0 and RandomVideo
     * as 4.
     */
    public enum PacketType
    {
        PacketType_Check,
        PacketType_Video,
        PacketType_Message,
        PacketType_Select,
        PacketType_RandomVideo
    }

    /**
     * Also sent by ordinal: Run is 0 and Video_Text is 8.
     */
    public enum PacketSubType
    {
        PacketSubType_Run,
        PacketSubType_Service,
        PacketSubType_Video,
        PacketSubType_Video_Start,
        PacketSubType_Video_Date,
        PacketSubType_Message_Text,
        PacketSubType_Message_Image,
        PacketSubType_Select_Friend,
        PacketSubType_Video_Text
    }

    public PacketType   Type;                          // 패킷 종류
    public PacketSubType SubType;                       // 패킷 상세종류
    /**
     * Filled from the received JSON. Serialization ignores it and writes the current time instead.
     */
    public Long SendTime;
    public UserInfo FromUser;
    public UserInfo ToUser;

    /**
     * A value of 1 selects URL decoding when reading; any other value takes the plain path.
     */
    public int Encoding;
    public String Content;                          // 콘텐츠

    public XmppPacket(PacketType p_packetType, PacketSubType p_packetSubType, Long p_SendTime, UserInfo p_fromUser, UserInfo p_toUser, int p_nEncoding)
    {
        Type = p_packetType;
        SubType = p_packetSubType;
        SendTime = p_SendTime;
        FromUser = p_fromUser;
        ToUser = p_toUser;
        Content = "";
        Encoding = p_nEncoding;
    }


    public XmppPacket(PacketType p_packetType, PacketSubType p_packetSubType, Long p_SendTime, UserInfo p_fromUser, UserInfo p_toUser, String p_strContent, int p_nEncoding)
    {
        Type = p_packetType;
        SubType = p_packetSubType;
        SendTime = p_SendTime;
        FromUser = p_fromUser;
        ToUser = p_toUser;
        Content = p_strContent;
        Encoding = p_nEncoding;
    }

    /**
     * Any JSONException from a put turns the whole result into null.
     */
    private JSONObject toJSONObject()
    {
        JSONObject w_json = new JSONObject();
        try {
            w_json.put("type", Type.ordinal());
            w_json.put("subtype", SubType.ordinal());
            w_json.put("sendtime", System.currentTimeMillis());
            w_json.put("from_user", FromUser.toJSONObject());
            w_json.put("to_user", ToUser.toJSONObject());
            w_json.put("content", Content);
        } catch (JSONException e) {
            w_json = null;
        }
        return w_json;
    }

    /**
     * Returns an empty string when building the JSON failed.
     */
    public String toJSONString()
    {
        JSONObject w_json = toJSONObject();
        return w_json == null ? "" : w_json.toString();
    }

    /**
     * The keys type, subtype, sendtime, from_user and to_user must all be present. A missing key
     * throws JSONException and the method returns null.
     */
    public static XmppPacket fromJSONString(String p_strJson)
    {
        XmppPacket w_pkt = null;

        try {
            JSONObject w_json = new JSONObject(p_strJson);
            if (w_json == null)
                w_pkt = null;
            else
            {
                int w_nType = w_json.getInt("type");
                int w_nSubType = w_json.getInt("subtype");

                int w_nEncoding = 0;
                // Without an encoding key the value is 0, which means the plain path.
                if(w_json.has("encoding"))
                    w_nEncoding = w_json.getInt("encoding");

                Long w_SendTime = w_json.getLong("sendtime");


                UserInfo w_fromUser;
                UserInfo w_toUser;
                String w_strContent = "";

                if(w_nEncoding == 1){
                    JSONObject w_jsonFromUser = w_json.getJSONObject("from_user");
                    if (w_jsonFromUser == null)
                        w_fromUser = null;
                    else
                        w_fromUser = UserInfo.fromJSONObjectDecode(w_jsonFromUser);

                    JSONObject w_jsonToUser = w_json.getJSONObject("to_user");
                    if (w_jsonToUser == null)
                        w_toUser = null;
                    else
                        w_toUser = UserInfo.fromJSONObjectDecode(w_jsonToUser);

                    try {
                        // Any decoding failure, or a missing content key, is swallowed here and
                        // leaves the content empty, while the users are still decoded.
                        w_strContent = URLDecoder.decode(w_json.getString("content"),"utf-8");
                    }catch (Exception e){}
                }else{
                    JSONObject w_jsonFromUser = w_json.getJSONObject("from_user");
                    if (w_jsonFromUser == null)
                        w_fromUser = null;
                    else
                        w_fromUser = UserInfo.fromJSONObject(w_jsonFromUser);

                    JSONObject w_jsonToUser = w_json.getJSONObject("to_user");
                    if (w_jsonToUser == null)
                        w_toUser = null;
                    else
                        w_toUser = UserInfo.fromJSONObject(w_jsonToUser);

                    // On the plain path, content is required, and a missing key makes the whole
                    // packet null.
                    w_strContent = w_json.getString("content");
                }

                PacketType[] w_types = PacketType.values();
                PacketSubType[] w_subTypes = PacketSubType.values();
                // For example, a type of 5 or a subtype of 9 is past the last constant, so the
                // method returns null instead of throwing.
                if (w_nType < 0 || w_nType >= w_types.length || w_nSubType < 0 || w_nSubType >= w_subTypes.length)
                    w_pkt = null;
                else
                    w_pkt = new XmppPacket(w_types[w_nType], w_subTypes[w_nSubType], w_SendTime, w_fromUser, w_toUser, w_strContent, w_nEncoding);
            }
        }
        catch (JSONException e)
        {
            w_pkt = null;
        }

        return w_pkt;
    }
}
