package com.galdedex.chat.data;

/**
 * One chat message row of tb_messages; NickName is the sender's, for notifications.
 */
public class MsgListInfo
{
    public int no;
    public int userId;
    public String message;
    public long time;
    public int me;
    public int status;
    public int type;
    public int img;
    public String NickName;
}
