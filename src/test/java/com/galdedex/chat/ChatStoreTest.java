/*
 * Exercises the local chat store through the application's DBManager, one test per group of calls:
 * messages with their read, image and friend flags; translation marks; conversation entries with
 * the friend filter and heart time; and blocks, unlocked images, the seven-day prune and the
 * clearing calls. Each test seeds rows for user ids 7, 8 and 9 around a single now and then checks
 * what the getters return.
 */
package com.galdedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.data.MsgUserListInfo;
import com.galdedex.chat.db.DBManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local chat store, each group of DBManager's public calls. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest
{
    /**
     * The same store instance the application uses.
     */
    private final DBManager db = ((ApplicationSetting) RuntimeEnvironment.getApplication()).getDbManager();
    private final long now = System.currentTimeMillis();

    @Test
    public void messagesReadStateAndImages()
    {
        // Arguments: user id, text, time, side (1 for own), status (1 counted as new), type.
        db.addMessage(7, "hi", now, 0, 1, 0);
        db.addMessage(7, "http://h/a.jpg", now + 1, 0, 1, 1);
        db.addMessage(8, "other", now, 1, 1, 3);
        ArrayList<MsgListInfo> list = db.getMsgList(7);
        assertEquals(2, list.size());
        assertEquals("hi", list.get(0).message);
        assertEquals(0, list.get(0).img);
        assertEquals(1, list.get(1).img);
        // Three, because user 8's own-side message also has status 1 and is counted.
        assertEquals(3, db.getNewMsgCount());
        assertTrue(db.getNewMsgCheck());

        db.setReadAll(7);
        // After setReadAll(7) the unread position equals the number of user 7's messages, 2.
        assertEquals(2, db.getNoReadPosition(7));
        // Only user 8's message is still counted as new.
        assertEquals(1, db.getNewMsgCount());
        db.setAllRead(0);
        assertFalse(db.getNewMsgCheck());

        db.setimgMsg(list.get(1).no);
        // setimgMsg clears the lock flag; a row number that does not exist reads 1, the same as a
        // locked image.
        assertEquals(0, db.getimgMsg(list.get(1).no));
        assertEquals(1, db.getimgMsg(999));
        // Returns the text of user 7's latest message, here the image URL.
        assertEquals("http://h/a.jpg", db.isMsgListCheck(7));

        // The type 3 message reads as a pending friend request until setFriendAddMsg clears it.
        assertEquals(1, db.getFriendAddMsg(8));
        db.setFriendAddMsg(8);
        assertEquals(0, db.getFriendAddMsg(8));

        db.setReceiveGiftHeartMsg(7, "hi", "5");
        // The matching "hi" message becomes a gift of type 2 whose text is the count "5".
        assertEquals(2, db.getMsgList(7).get(0).type);
        assertEquals("5", db.getMsgList(7).get(0).message);

        db.removeMessage(7);
        db.setDeleteMsg(8);
        assertEquals(0, db.getMsgList(7).size() + db.getMsgList(8).size());
    }

    @Test
    public void translationMarks()
    {
        db.addMessage(7, "hi", now, 0, 0, 0);
        db.addMessage(7, "yo", now, 0, 0, 0);
        // The translation is appended to the original after a line break.
        db.setTranslateMsg(7, "hi", "hola");
        db.setTransProcess(7, "yo");
        // Once setTransProcess has marked "yo", the later translation leaves its text unchanged
        // and the row reads type 10.
        db.setTranslateMsg(7, "yo", "que");
        assertEquals("hi\nhola", db.getMsgList(7).get(0).message);
        assertEquals("yo", db.getMsgList(7).get(1).message);
        assertEquals(10, db.getMsgList(7).get(1).type);
    }

    @Test
    public void conversationsFriendFilterAndHeartTime()
    {
        db.addMsgUser(7, "f", "Ann", 1, now, "hi", true, 2);
        db.addMsgUser(8, "g", "Bob", 0, now + 1, "yo", false, 0);
        // Entries come newest first: Bob (now + 1) at 0, Ann at 1; Ann's true flag reads as Read
        // 1, Bob's false as 0.
        assertEquals(1, db.getMsgUserList(0).get(1).Read);
        assertEquals(0, db.getMsgUserList(0).get(0).Read);

        db.addMessage(7, "a", now, 0, 1, 0);
        db.addMessage(7, "b", now, 0, 1, 0);
        // Re-adding Ann updates her entry rather than adding one, and moves her first; Read shows
        // 2 after her two unread messages even with false passed.
        db.addMsgUser(7, "f", "Ann", 1, now + 2, "b", false, 2);
        MsgUserListInfo ann = db.getMsgUserList(0).get(0);
        assertEquals(7, ann.UserId);
        assertEquals(2, ann.Read);

        db.addFriendUser(8, 1);
        assertEquals(1, db.isFriendUser(8));
        db.changeFriend(8, 2);
        assertEquals(2, db.isFriendUser(8));
        // Filter 0 leaves out the entry whose friend state is 2; filter 1 returns it.
        assertEquals(1, db.getMsgUserList(0).size());
        assertEquals("Bob", db.getMsgUserList(1).get(0).NickName);
        db.removeFriendUser(8);
        assertEquals(0, db.isFriendUser(8));
        assertEquals(2, db.getMsgUserList(0).size());

        assertFalse(db.isMsgHeartTime(7));
        db.addMsgUserHeartTime(7, "f", "Ann", 1, now, "b", false, 2, now);
        // Ann is at index 1 again, her time now being older than Bob's now + 1.
        assertEquals(now, db.getMsgUserList(0).get(1).MsgHeartTime);
        assertTrue(db.isMsgHeartTime(7));
        // An exit message after the heart time turns the heart time off.
        db.addMessage(7, "###EXIT###_bye", now + 5, 0, 1, 0);
        assertFalse(db.isMsgHeartTime(7));
        // A heart time of now − 7200001 ms, two hours and one ms ago, with the messages removed,
        // still reads false.
        db.addMsgUserHeartTime(7, "f", "Ann", 1, now, "b", false, 2, now - 7200001);
        db.removeMessage(7);
        assertFalse(db.isMsgHeartTime(7));
    }

    @Test
    public void blocksUnlockedImagesPruneAndClearing()
    {
        db.addBlockUser(9);
        assertTrue(db.isBlockUser(9));
        db.removeBlockUser(9);
        assertFalse(db.isBlockUser(9));

        db.addUnlockedUserImage(9, "u");
        // Adding the same user and key twice does not fail; lookups match both user and key.
        db.addUnlockedUserImage(9, "u");
        assertTrue(db.isUserImageUnlocked(9, "u"));
        assertFalse(db.isUserImageUnlocked(9, "v"));

        // One ms past seven days (604800000 ms).
        long old = now - 604800001L;
        db.addMessage(7, "old", old, 0, 1, 0);
        db.addMessage(7, "new", now, 0, 1, 0);
        db.addMessage(8, "friend", old, 0, 1, 0);
        db.addMsgUser(7, "", "", 0, old, "old", true, 0);
        db.addFriendUser(8, 1);
        // Drops user 7's old message and old conversation entry but keeps the old message of
        // friend 8.
        db.set7dayDeleteMsg();
        assertEquals("new", db.getMsgList(7).get(0).message);
        assertEquals(1, db.getMsgList(7).size());
        assertEquals(1, db.getMsgList(8).size());
        assertEquals(0, db.getMsgUserList(0).size());

        db.addBlockUser(9);
        // Empties messages, blocks and friends, while unlocked images survive.
        db.allClearDB();
        assertEquals(0, db.getMsgList(8).size());
        assertFalse(db.isBlockUser(9));
        assertEquals(0, db.isFriendUser(8));
        assertTrue(db.isUserImageUnlocked(9, "u"));

        db.addMessage(7, "x", now, 0, 1, 0);
        db.addMsgUser(7, "", "", 0, now, "x", true, 0);
        // Removes all messages and conversation entries, leaving nothing counted as new.
        db.setAllDeleteMessage();
        assertEquals(0, db.getNewMsgCount());
        assertEquals(0, db.getMsgUserList(0).size());
    }
}
