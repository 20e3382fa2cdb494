/*
 * Round-trips an XmppPacket through toJSONString and fromJSONString and checks that the fields
 * survive. The JSON is then edited by hand: encoding 1 makes the reader URL-decode the content and
 * nicknames. Broken JSON, an out-of-range type or subtype, or an empty user object make it return
 * null.
 */
package com.galdedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.galdedex.chat.TestSupport.user;

import com.galdedex.chat.xmpp.XmppPacket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signalling packets to and from JSON. */
@RunWith(RobolectricTestRunner.class)
public class XmppPacketTest
{
    @Test
    public void roundTripAndEncoding() throws Exception
    {
        String json = new XmppPacket(XmppPacket.PacketType.PacketType_Video, XmppPacket.PacketSubType.PacketSubType_Video_Start,
                1L, user(1, "A%20b"), user(2, "B"), "room 1", 0).toJSONString();
        XmppPacket p = XmppPacket.fromJSONString(json);
        assertEquals(XmppPacket.PacketSubType.PacketSubType_Video_Start, p.SubType);
        assertEquals(XmppPacket.PacketType.PacketType_Video, p.Type);
        // With encoding 0 the nickname is kept as written, so the literal %20 survives.
        assertEquals("A%20b", p.FromUser.NickName);
        assertEquals(5, p.ToUser.CallHeart);
        assertEquals("room 1", p.Content);
        assertEquals(0, p.Encoding);

        // With encoding set to 1 after writing, the text is decoded on reading: 'r%C3%A9+1'
        // becomes 'ré 1' ('+' as a space, %C3%A9 as UTF-8 é) and the nickname 'A%20b' becomes 'A
        // b'.
        JSONObject encoded = new JSONObject(json).put("encoding", 1).put("content", "r%C3%A9+1");
        p = XmppPacket.fromJSONString(encoded.toString());
        assertEquals(1, p.Encoding);
        assertEquals("A b", p.FromUser.NickName);
        assertEquals("ré 1", p.Content);
    }

    @Test
    public void malformedOrOutOfRangeIsNull() throws Exception
    {
        String json = new XmppPacket(XmppPacket.PacketType.PacketType_Message, XmppPacket.PacketSubType.PacketSubType_Message_Text,
                1L, user(1, "A"), user(2, "B"), "hi", 0).toJSONString();
        assertNull(XmppPacket.fromJSONString("{not json"));
        // The reader rejects these indices outright rather than clamping them, and rejects a user
        // object with no fields the same way.
        assertNull(XmppPacket.fromJSONString(new JSONObject(json).put("type", 5).toString()));
        assertNull(XmppPacket.fromJSONString(new JSONObject(json).put("subtype", 9).toString()));
        assertNull(XmppPacket.fromJSONString(new JSONObject(json).put("subtype", -1).toString()));
        assertNull(XmppPacket.fromJSONString(new JSONObject(json).put("from_user", new JSONObject()).toString()));
    }
}
