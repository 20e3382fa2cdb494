/*
 * Public-field holder for one stored conversation; the main screen reads UserId to choose which
 * chat rows to show.
 */
package com.galdedex.chat.data;

/**
 * One conversation row of tb_msguser.
 */
public class MsgUserListInfo
{
    public int UserId;
    public String ImageURL;
    public String NickName;
    public int Sex;
    public long Time;
    public int Read;
    public String Msg;
    public int VipLevel;
    public long MsgHeartTime;
}
