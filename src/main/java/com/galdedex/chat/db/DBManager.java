/*
 * Keeps the chat app's local data in an SQLite database with five tables: one row per message
 * (tb_messages), one summary row per conversation partner (tb_msguser), friend and block lists,
 * and unlocked user/image pairs. Each public method gets a database handle from the
 * SQLiteOpenHelper getters, runs its statements, and most methods close the handle before
 * returning, so no connection is held between calls. The counters treat message fd_status 1 as the
 * counted state and 0 as the state that the read-marking methods write. Updating an existing
 * partner through addMsgUser or addMsgUserHeartTime recomputes that partner's summary counter from
 * tb_messages.
 */
package com.galdedex.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.data.MsgUserListInfo;

import java.util.ArrayList;

public class DBManager extends SQLiteOpenHelper {

	Context		m_context;

	public DBManager(Context context) {
		// The file name and schema version are fixed here. Raising the version makes the helper
		// call onUpgrade on existing installs, and onUpgrade drops every table.
		super(context, "newfacedate.db", null, 25);
		m_context	= context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters because getMsgList reads rows by position 0 to 7 (id, user,
		// message, time, me, status, type, img). Inserting a column before fd_img would shift
		// every index there.
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_messages ("
				+ "fd_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "fd_user_id INTEGER, "
				+ "fd_message TEXT, "
				+ "fd_time INTEGER, "
				+ "fd_me INTEGER, "
				+ "fd_status INTEGER, "
				+ "fd_type INTEGER, "
				+ "fd_img INTEGER);");
		// getMsgUserList reads this table by position 1 to 9. Here fd_level holds a millisecond
		// timestamp written by addMsgUserHeartTime and read by isMsgHeartTime; addMsgUser inserts
		// 0 into it.
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_msguser ("
				+ "fd_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "fd_user_id INTEGER, "
				+ "fd_faceurl TEXT, "
				+ "fd_nickname TEXT, "
				+ "fd_sex INTEGER, "
				+ "fd_time INTEGER, "
				+ "fd_noread INTEGER, "
				+ "fd_message TEXT, "
				+ "fd_vip INTEGER, "
				+ "fd_level INTEGER);");
		// The friend and block tables have no unique constraint on fd_user_id. Adding the same
		// user twice leaves two rows, remove deletes all of them, and lookups see whichever row
		// the query returns first.
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_friend_users ("
				+ "fd_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "fd_user_id INTEGER, "
				+ "fd_status INTEGER, "
				+ "fd_level INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_block_users ("
				+ "fd_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "fd_user_id INTEGER, "
				+ "fd_status INTEGER, "
				+ "fd_level INTEGER);");
		// The composite primary key allows one row per user and URL. A repeated insert violates
		// it, and SQLiteDatabase.insert reports that by returning -1 instead of throwing.
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_paid_images ("
				+ "fd_user_id INTEGER, "
				+ "fd_image_url TEXT, "
				+ "PRIMARY KEY(fd_user_id, fd_image_url));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is migrated: all data is discarded whatever oldVersion is, then onCreate
		// rebuilds the empty schema.
		db.execSQL("DROP TABLE IF EXISTS tb_messages;");
		db.execSQL("DROP TABLE IF EXISTS tb_msguser;");
		db.execSQL("DROP TABLE IF EXISTS tb_friend_users;");
		db.execSQL("DROP TABLE IF EXISTS tb_block_users;");
		db.execSQL("DROP TABLE IF EXISTS tb_paid_images");
		onCreate(db);
	}

	public void addMessage(int p_userId, String p_msg, long p_time, int p_me, int p_status, int p_type) {
		SQLiteDatabase w_db = this.getWritableDatabase();
		ContentValues w_cv = new ContentValues();
		w_cv.put("fd_user_id", p_userId);
		w_cv.put("fd_message", p_msg);
		w_cv.put("fd_time", p_time);
		w_cv.put("fd_me", p_me);
		w_cv.put("fd_status", p_status);
		w_cv.put("fd_type", p_type);

		// fd_img starts as 1 only for type 1 messages and as 0 for all others. setimgMsg can later
		// clear it, and getimgMsg reads it back.
		if (p_type != 1) w_cv.put("fd_img", 0);
		else w_cv.put("fd_img", 1);

		w_db.insert("tb_messages", null, w_cv);
		w_db.close();
	}

	public ArrayList<MsgListInfo> getMsgList(int userId) {
		ArrayList<MsgListInfo> w_MsgList = new ArrayList<MsgListInfo>();
		SQLiteDatabase w_db = getReadableDatabase();
		// Results come back in insertion order (fd_id), not in fd_time order.
		String w_strQuery = "SELECT * FROM tb_messages WHERE fd_user_id = " + userId + " ORDER BY fd_id ASC;";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		while (w_cur.moveToNext()) {
			MsgListInfo w_MsgListInfo = new MsgListInfo();
			w_MsgListInfo.no		= w_cur.getInt(0);
			w_MsgListInfo.userId	= w_cur.getInt(1);
			w_MsgListInfo.message	= w_cur.getString(2);
			w_MsgListInfo.time		= w_cur.getLong(3);
			w_MsgListInfo.me 		= w_cur.getInt(4);
			w_MsgListInfo.status	= w_cur.getInt(5);
			w_MsgListInfo.type		= w_cur.getInt(6);
			w_MsgListInfo.img		= w_cur.getInt(7);
			w_MsgList.add(w_MsgListInfo);
		}
		w_cur.close();
		w_db.close();
		return w_MsgList;
	}

	/**
	 * Counts this user's messages whose fd_status is 0, which is the value setReadAll and
	 * setAllRead write. Returns 0 when no row matches.
	 */
	public int getNoReadPosition(int userId) {
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "SELECT COUNT(fd_id) FROM tb_messages WHERE fd_user_id = " + userId + " AND fd_status = 0;";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		int w_Count = 0;
		if (w_cur.moveToNext()==true) {
			w_Count = w_cur.getInt(0);
		}
		w_cur.close();
		return w_Count;
	}

	/**
	 * Counts this user's type 3 messages. setFriendAddMsg turns them into type 0, so a call after
	 * it returns 0.
	 */
	public int getFriendAddMsg(int userId) {
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "SELECT COUNT(fd_user_id) FROM tb_messages WHERE fd_user_id = " + userId + " AND fd_type = 3;";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		int w_Count = 0;
		if (w_cur.moveToNext()==true) {
			w_Count = w_cur.getInt(0);
		}
		w_cur.close();
		return w_Count;
	}

	public void setFriendAddMsg(int userId) {
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "UPDATE tb_messages SET fd_type = 0 WHERE fd_user_id = " + userId + " AND fd_type = 3;";
		w_db.execSQL(w_strQuery);
		w_db.close();
	}

	/**
	 * Matches rows by exact text, not by id. Every row of this user whose text equals p_Message
	 * gets the new text and type 2, duplicates included; no match changes nothing.
	 */
	public void setReceiveGiftHeartMsg(int userId, String p_Message, String p_ChangeMsg) {
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "UPDATE tb_messages SET fd_type = 2, fd_message = ? WHERE fd_user_id = " + userId + " AND fd_message = ?;";
		w_db.execSQL(w_strQuery, new Object[] {
			p_ChangeMsg,
			p_Message
		});
		w_db.close();
	}

	/**
	 * Marks one partner read in both tables: message status becomes 0 and the summary's fd_noread
	 * becomes 0. The two updates run separately, with no transaction around them.
	 */
	public void setReadAll(int p_userId) {
		SQLiteDatabase		w_db	= this.getWritableDatabase();
		ContentValues		w_newValues	= new ContentValues();
		w_newValues.put("fd_status", 0);
		w_db.update("tb_messages", w_newValues, "fd_user_id=?", new String[] {
			String.valueOf(p_userId)
		});

		w_newValues = new ContentValues();
		w_newValues.put("fd_noread", 0);
		w_db.update("tb_msguser", w_newValues, "fd_user_id=?", new String[] {
			String.valueOf(p_userId)
		});

		w_db.close();
	}

	/**
	 * Runs the same count as getNewMsgCount across all users and returns true when at least one
	 * message has status 1.
	 */
	public boolean getNewMsgCheck() {
		int			w_Count		= 0;
		SQLiteDatabase		w_db		= this.getWritableDatabase();
		String			w_strQuery	= "SELECT COUNT(fd_user_id) FROM tb_messages WHERE fd_status = 1";
		Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
		if (w_cursor.moveToNext() == true) {
			w_Count = w_cursor.getInt(0);
		}
		w_cursor.close();
		w_db.close();

		if (w_Count > 0) return true;
		return false;
	}

	public int getNewMsgCount() {
		int			w_Count		= 0;
		SQLiteDatabase		w_db		= this.getWritableDatabase();
		String			w_strQuery	= "SELECT COUNT(fd_user_id) FROM tb_messages WHERE fd_status = 1";
		Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
		if (w_cursor.moveToNext() == true) {
			w_Count = w_cursor.getInt(0);
		}
		w_cursor.close();
		w_db.close();
		return w_Count;
	}

	/**
	 * Appends the translation on a new line and sets type 10, only on rows that still have type 0
	 * and exactly this text. For example, "Hi" with "Salut" becomes "Hi\nSalut". Because
	 * setTransProcess also moves those rows to type 10, calling it first leaves nothing for this
	 * method to match.
	 */
	public void setTranslateMsg(int p_userId, String p_Message, String p_TransMsg) {
		SQLiteDatabase		w_db		= this.getReadableDatabase();
		ContentValues		w_newValues	= new ContentValues();
		w_newValues.put("fd_type", 10);
		w_newValues.put("fd_message", p_Message + "\n" + p_TransMsg);
		w_db.update("tb_messages", w_newValues, "fd_user_id=? AND fd_message=? AND fd_type=0", new String[] {
			String.valueOf(p_userId),
			p_Message
		});
		w_db.close();
	}

	/**
	 * Changes only the type to 10 and leaves the text as it is, on the same rows that
	 * setTranslateMsg would match.
	 */
	public void setTransProcess(int p_userId, String p_Message) {
		SQLiteDatabase		w_db		= this.getReadableDatabase();
		ContentValues		w_newValues	= new ContentValues();
		w_newValues.put("fd_type", 10);
		w_db.update("tb_messages", w_newValues, "fd_user_id=? AND fd_message=? AND fd_type=0", new String[] {
			String.valueOf(p_userId),
			p_Message
		});
		w_db.close();
	}

	/**
	 * Removes both the messages and the summary row of one partner. Friend and block entries for
	 * that user stay.
	 */
	public void removeMessage(int userId) {
		SQLiteDatabase		w_db	= this.getWritableDatabase();
		w_db.delete("tb_messages", "fd_user_id=?", new String[] {
			String.valueOf(userId)
		});
		w_db.delete("tb_msguser", "fd_user_id=?", new String[] {
			String.valueOf(userId)
		});
		w_db.close();
	}

	/**
	 * Marks every message and every summary row read for all users; the argument does not change
	 * which rows are affected.
	 */
	public void setAllRead(int m_Select) {
		SQLiteDatabase w_db	= this.getWritableDatabase();

		String w_strQuery = "UPDATE tb_messages SET fd_status = 0;";
		w_db.execSQL(w_strQuery);

		w_strQuery	= "UPDATE tb_msguser SET fd_noread = 0;";
		w_db.execSQL(w_strQuery);
		w_db.close();
	}

	/**
	 * Empties the message and summary tables but leaves the friend, block and unlocked-image
	 * tables intact.
	 */
	public void setAllDeleteMessage() {
		SQLiteDatabase w_db	= this.getWritableDatabase();

		String w_strQuery = "DELETE FROM tb_messages;";
		w_db.execSQL(w_strQuery);
		w_strQuery = "DELETE FROM tb_msguser;";
		w_db.execSQL(w_strQuery);
		w_db.close();
	}

	/**
	 * Works as an upsert keyed on user id. For an existing partner, fd_noread becomes the count of
	 * that user's status 1 messages and p_isread is ignored: three such messages give 3. For a new
	 * partner, fd_noread is 1 when p_isread is true, otherwise 0. Updates leave fd_level as it
	 * was, and inserts set it to 0.
	 */
	public void addMsgUser(int p_userId, String p_face, String p_nick, int p_sex, long p_time, String p_msg, boolean p_isread, int p_vip) {
		boolean w_bAlreadyExist = false;
		SQLiteDatabase w_db = getReadableDatabase();
		int w_read = 0;

		String w_strQuery = "SELECT * FROM tb_msguser WHERE fd_user_id = " + p_userId;
		Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
		if (w_cursor.moveToNext()==true) {
			w_bAlreadyExist = true;

			String w_strQuery2 = "SELECT COUNT(fd_user_id) FROM tb_messages WHERE fd_user_id = " + p_userId + " AND fd_status = 1";
			Cursor w_cursor2 = w_db.rawQuery(w_strQuery2, null);
			if (w_cursor2.moveToNext() == true) {
				w_read = w_cursor2.getInt(0);
			}
			w_cursor2.close();

		} else if (p_isread == true) w_read	= 1;
		// The read handle is closed before the writable one is opened. The first cursor has
		// already been read and is closed only at the end.
		w_db.close();

		w_db	= this.getWritableDatabase();
		if (w_bAlreadyExist == true) {
			ContentValues w_cv = new ContentValues();
			w_cv.put("fd_user_id", p_userId);
			w_cv.put("fd_faceurl", p_face);
			w_cv.put("fd_nickname", p_nick);
			w_cv.put("fd_sex", p_sex);
			w_cv.put("fd_time", p_time);
			w_cv.put("fd_noread", w_read);
			w_cv.put("fd_message", p_msg);
			w_cv.put("fd_vip", p_vip);
			w_db.update("tb_msguser", w_cv, "fd_user_id=?", new String[] {
				String.valueOf(p_userId)
			});
		} else {
			ContentValues w_cv = new ContentValues();
			w_cv.put("fd_user_id", p_userId);
			w_cv.put("fd_faceurl", p_face);
			w_cv.put("fd_nickname", p_nick);
			w_cv.put("fd_sex", p_sex);
			w_cv.put("fd_time", p_time);
			w_cv.put("fd_noread", w_read);
			w_cv.put("fd_message", p_msg);
			w_cv.put("fd_vip", p_vip);
			w_cv.put("fd_level", 0);
			w_db.insert("tb_msguser", null, w_cv);
		}
		w_cursor.close();
		w_db.close();
	}

	/**
	 * Same flow as addMsgUser, except that p_heartTime is written to fd_level on both the update
	 * path and the insert path, which starts or renews the window that isMsgHeartTime checks.
	 */
	public void addMsgUserHeartTime(int p_userId, String p_face, String p_nick, int p_sex, long p_time, String p_msg, boolean p_isread, int p_vip, long p_heartTime) {
		boolean w_bAlreadyExist		= false;
		SQLiteDatabase w_db	= getReadableDatabase();
		int w_read = 0;

		String w_strQuery = "SELECT * FROM tb_msguser WHERE fd_user_id = " + p_userId;
		Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
		if (w_cursor.moveToNext() == true) {
			w_bAlreadyExist = true;

			String w_strQuery2	= "SELECT COUNT(fd_user_id) FROM tb_messages WHERE fd_user_id = " + p_userId + " AND fd_status = 1";
			Cursor w_cursor2 = w_db.rawQuery(w_strQuery2, null);
			if (w_cursor2.moveToNext() == true) {
				w_read = w_cursor2.getInt(0);
			}
			w_cursor2.close();
		} else if (p_isread == true) w_read	= 1;
		w_db.close();

		w_db = this.getWritableDatabase();
		if (w_bAlreadyExist == true) {
			ContentValues		w_cv	= new ContentValues();
			w_cv.put("fd_user_id", p_userId);
			w_cv.put("fd_faceurl", p_face);
			w_cv.put("fd_nickname", p_nick);
			w_cv.put("fd_sex", p_sex);
			w_cv.put("fd_time", p_time);
			w_cv.put("fd_noread", w_read);
			w_cv.put("fd_message", p_msg);
			w_cv.put("fd_vip", p_vip);
			w_cv.put("fd_level", p_heartTime);
			w_db.update("tb_msguser", w_cv, "fd_user_id=?", new String[] {
				String.valueOf(p_userId)
			});
		} else {
			ContentValues w_cv = new ContentValues();
			w_cv.put("fd_user_id", p_userId);
			w_cv.put("fd_faceurl", p_face);
			w_cv.put("fd_nickname", p_nick);
			w_cv.put("fd_sex", p_sex);
			w_cv.put("fd_time", p_time);
			w_cv.put("fd_noread", w_read);
			w_cv.put("fd_message", p_msg);
			w_cv.put("fd_vip", p_vip);
			w_cv.put("fd_level", p_heartTime);
			w_db.insert("tb_msguser", null, w_cv);
		}
		w_cursor.close();
		w_db.close();
	}

	/**
	 * p_Select 0 lists partners with no friend row; any other value joins the friend table. With
	 * the join, SELECT * appends the friend columns after the ten summary columns, so indexes 1 to
	 * 9 still point at tb_msguser. A user with duplicate friend rows appears once per row. The
	 * newest fd_time comes first.
	 */
	public ArrayList<MsgUserListInfo> getMsgUserList(int p_Select) {
		ArrayList<MsgUserListInfo>	w_MsgUserList = new ArrayList<MsgUserListInfo>();
		SQLiteDatabase w_db				= getReadableDatabase();
		String w_strQuery				= "SELECT * FROM tb_msguser";

		if (p_Select == 0) w_strQuery	+= " WHERE tb_msguser.fd_user_id NOT IN (SELECT tb_friend_users.fd_user_id FROM tb_friend_users)";

		else w_strQuery += " JOIN tb_friend_users ON tb_msguser.fd_user_id = tb_friend_users.fd_user_id";

		w_strQuery += " ORDER BY tb_msguser.fd_time DESC;";

		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		while (w_cur.moveToNext()) {
			MsgUserListInfo w_MsgUserListInfo	= new MsgUserListInfo();
			w_MsgUserListInfo.UserId			= w_cur.getInt(1);
			w_MsgUserListInfo.ImageURL			= w_cur.getString(2);
			w_MsgUserListInfo.NickName			= w_cur.getString(3);
			w_MsgUserListInfo.Sex				= w_cur.getInt(4);
			w_MsgUserListInfo.Time				= w_cur.getLong(5);
			w_MsgUserListInfo.Read				= w_cur.getInt(6);
			w_MsgUserListInfo.Msg				= w_cur.getString(7);
			w_MsgUserListInfo.VipLevel			= w_cur.getInt(8);
			w_MsgUserListInfo.MsgHeartTime		= w_cur.getLong(9);
			w_MsgUserList.add(w_MsgUserListInfo);
		}
		w_cur.close();
		w_db.close();
		return w_MsgUserList;
	}

	/**
	 * Returns true only when two checks pass: the stored time plus two hours is still in the
	 * future, and the latest message by fd_time does not begin with "###EXIT###_". With no summary
	 * row the time stays 0 and the result is false. With a stored time T checked at T+1h and no
	 * messages at all, the text stays "" and the result is true.
	 */
	public boolean isMsgHeartTime(int userId) {
		long w_NowTime = System.currentTimeMillis();
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "SELECT fd_level FROM tb_msguser WHERE fd_user_id = " + userId + ";";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		long w_MsgTime = 0;

		boolean w_isMsgTime = false;
		// fd_level holds the heart time; it stays valid for two hours
		if (w_cur.moveToNext() == true) w_MsgTime = w_cur.getLong(0) + 7200000;

		if (w_NowTime < w_MsgTime) w_isMsgTime = true;

		w_cur.close();
		if (w_isMsgTime == true) {
			w_strQuery = "SELECT fd_message FROM tb_messages WHERE fd_user_id = " + userId + " order by fd_time desc Limit 1;";
			w_cur = w_db.rawQuery(w_strQuery, null);
			String w_Msg = "";
			if (w_cur.moveToNext()) w_Msg = w_cur.getString(0);
			if (w_Msg.startsWith("###EXIT###_") == false) w_isMsgTime = true;
			else w_isMsgTime = false;
			w_cur.close();
		}
		return w_isMsgTime;
	}

	/**
	 * The status is stored as given. isFriendUser also returns 0 when no row exists, so a friend
	 * stored with status 0 cannot be told apart from a non-friend.
	 */
	public void addFriendUser(int userId, int status) {
		SQLiteDatabase w_db = this.getWritableDatabase();
		ContentValues w_cv = new ContentValues();
		w_cv.put("fd_user_id", userId);
		w_cv.put("fd_status", status);
		w_db.insert("tb_friend_users", null, w_cv);
		w_db.close();
	}

	public void removeFriendUser(int userId) {
		SQLiteDatabase w_db = this.getWritableDatabase();
		w_db.delete("tb_friend_users", "fd_user_id=?", new String[] {
			String.valueOf(userId)
		});
		w_db.close();
	}

	public int isFriendUser(int userId) {
		int w_FriendSt = 0;
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "SELECT fd_status FROM tb_friend_users WHERE fd_user_id = " + userId + ";";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		if (w_cur.moveToNext()) w_FriendSt = w_cur.getInt(0);
		w_cur.close();
		w_db.close();
		return w_FriendSt;
	}

	/**
	 * Updates the status on every friend row of this user. If the user has no row, nothing is
	 * inserted.
	 */
	public void changeFriend(int p_UserId, int p_Status) {
		SQLiteDatabase w_db = this.getWritableDatabase();
		w_db.execSQL("UPDATE tb_friend_users SET fd_status = " + p_Status + " WHERE fd_user_id = " + p_UserId+";");
		w_db.close();
	}

	public void addBlockUser(int userId) {
		SQLiteDatabase w_db = this.getWritableDatabase();
		ContentValues w_cv = new ContentValues();
		w_cv.put("fd_user_id", userId);
		w_db.insert("tb_block_users", null, w_cv);
		w_db.close();
	}

	public void removeBlockUser(int userId) {
		SQLiteDatabase w_db = this.getWritableDatabase();
		w_db.delete("tb_block_users", "fd_user_id=?", new String[] {
			String.valueOf(userId)
		});
		w_db.close();
	}

	/**
	 * Only the presence of a row matters: a blocked user is any user id with at least one row in
	 * tb_block_users.
	 */
	public boolean isBlockUser(int userId) {
		SQLiteDatabase w_db = this.getReadableDatabase();
		Cursor w_cursor = w_db.query("tb_block_users", new String[] {
			"fd_id"
		}, "fd_user_id=?", new String[] {
			String.valueOf(userId)
		}, "", "", "");
		boolean w_bIsBlock = w_cursor.moveToNext();
		w_cursor.close();
		w_db.close();
		return w_bIsBlock;
	}

	/**
	 * WHERE 1 matches every row, so four tables are emptied. tb_paid_images keeps its rows.
	 */
	public void allClearDB() {
		SQLiteDatabase w_db = this.getWritableDatabase();
		w_db.execSQL("DELETE FROM tb_messages WHERE 1;");
		w_db.execSQL("DELETE FROM tb_msguser WHERE 1;");
		w_db.execSQL("DELETE FROM tb_friend_users WHERE 1;");
		w_db.execSQL("DELETE FROM tb_block_users WHERE 1;");
		w_db.close();
	}

	public void addUnlockedUserImage(int userid, String imageUrl) {
		SQLiteDatabase db	= this.getWritableDatabase();
		ContentValues cv	= new ContentValues();
		cv.put("fd_user_id", userid);
		cv.put("fd_image_url", imageUrl);
		db.insert("tb_paid_images", null, cv);
		db.close();
	}

	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing matches.
	 * The pair counts as unlocked when the count is above 0.
	 */
	public boolean isUserImageUnlocked(int userid, String imageUrl) {
		SQLiteDatabase		db		= this.getReadableDatabase();
		String				sql		= "SELECT COUNT(*) FROM tb_paid_images WHERE fd_user_id = ? AND fd_image_url = ?";
		String[]			args	= {
			Integer.toString(userid),
			imageUrl
		};
		boolean				isunlocked	= false;
		Cursor cursor					= db.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			if (cursor.getInt(0) > 0) isunlocked = true;
		}
		cursor.close();
		db.close();
		return isunlocked;
	}

	public void setDeleteMsg(int p_UserId) {
		SQLiteDatabase w_db = this.getWritableDatabase();
		w_db.execSQL("DELETE FROM tb_messages WHERE fd_user_id=" + p_UserId + ";");
		w_db.execSQL("DELETE FROM tb_msguser WHERE fd_user_id=" + p_UserId + ";");
		w_db.close();
	}

	/**
	 * Returns the text of this user's newest message by fd_time, or "" when the user has none.
	 */
	public String isMsgListCheck(int p_UserId) {
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "SELECT fd_message FROM tb_messages WHERE fd_user_id = " + p_UserId + " order by fd_time desc Limit 1;";

		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		String w_Msg = "";
		if (w_cur.moveToNext()) {
			w_Msg = w_cur.getString(0);
		}
		w_cur.close();
		return w_Msg;
	}

	/**
	 * Applies only to users without a friend row: their messages older than a week are deleted,
	 * and so is their summary row when its fd_time is also older than the cutoff. All data of
	 * friends is kept.
	 */
	public void set7dayDeleteMsg() {
		// Messages older than seven days are removed.
		long w_DeleteTime = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;

		SQLiteDatabase w_db = this.getWritableDatabase();
		w_db.execSQL("DELETE FROM tb_messages WHERE fd_user_id NOT IN (SELECT fd_user_id FROM tb_friend_users) AND fd_time < " + w_DeleteTime + ";");
		w_db.execSQL("DELETE FROM tb_msguser WHERE fd_user_id NOT IN (SELECT fd_user_id FROM tb_friend_users) AND fd_time < " +w_DeleteTime+";");
		w_db.close();
	}

	/**
	 * Clears the image flag of a single message, addressed by its primary key fd_id rather than by
	 * user.
	 */
	public void setimgMsg(int msg_id) {
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "UPDATE tb_messages SET fd_img = 0 WHERE fd_id = "+msg_id;
		w_db.execSQL(w_strQuery);
		w_db.close();
	}

	/**
	 * Starts from 1, so an id with no matching message reads the same as a message whose flag is
	 * still set.
	 */
	public int getimgMsg(int msg_id) {
		SQLiteDatabase w_db = getReadableDatabase();
		String w_strQuery = "SELECT fd_img FROM tb_messages WHERE fd_id = "+msg_id;
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		int w_Msg = 1;
		if(w_cur.moveToNext()) {
			w_Msg = w_cur.getInt(0);
		}
		w_cur.close();
		return w_Msg;
	}
}
