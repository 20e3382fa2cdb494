/*
 * Runs the full-screen ringing screen for a one-to-one video call, either placing the call or
 * receiving it, depending on the "SendCall" extra. An outgoing call is registered through the web
 * API and then announced to the peer over XMPP. An incoming call rings or vibrates according to
 * the ringer mode and the user's settings. Each side waits a fixed time before closing on its own.
 * Accepting checks camera and microphone permissions, gets a room URL, logs the call to get a
 * video index and opens VideoChatActivity with the resulting room id. The activity is the XMPP end
 * point's video listener while it lives, and onDestroy undoes that registration, the volume change
 * and the call state.
 */
package com.galdedex.chat.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.igaworks.IgawCommon;
import com.galdedex.chat.ApplicationSetting;
import com.galdedex.chat.R;
import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.network.Net;
import com.galdedex.chat.xmpp.VideoConnectListener;
import com.galdedex.chat.xmpp.XmppEndPoint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.appspot.apprtc.VideoChatActivity;

public class VideoConnectActivity extends Activity implements VideoConnectListener{
	String TAG = "VideoConnectActivity";
	/**
	 * Request code for VideoChatActivity; onActivityResult only handles results that carry it.
	 */
	private static final int VIDEO_DIRECT_REQ = 10;
	private ApplicationSetting m_app = null;

	private AudioManager mAudioManager = null;
	/**
	 * Music-stream volume read in onCreate before it is raised, so onDestroy can put it back.
	 */
	private int m_nVolume = 50;
	private ImageLoader m_volleyImageLoader = null;

	private UserInfo m_UserInfo;
	/**
	 * The true default only survives when there is no intent; with an intent, a missing extra
	 * gives false, so the screen treats the call as incoming.
	 */
	private boolean  SendCall = true;
	private int m_nEncoding = 0;
	/**
	 * Server index for this call's video log, set from the log reply or parsed from the fifth '_'
	 * field of a room id, and sent with the end log.
	 */
	private int		m_VideoIndex = 0;
	Vibrator vibrator;

	/**
	 * Counts Connect calls, so only the first accept starts a room and later taps show a wait
	 * message.
	 */
	private int click_videochat_cnt = 0;
	/**
	 * Stays null when onCreate returns early for a restored instance; init creates it, and
	 * bellPlay and bellStop need it.
	 */
	MediaPlayer mAudio = null;

	/**
	 * Order matters here: the window flags let an incoming call show over the lock screen and wake
	 * it, the listener and Connect state are set before the UI starts timers, and init needs
	 * m_UserInfo from the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A restored instance is not reused; restart from the intro screen instead
		if (savedInstanceState != null) {
			finish();
			m_app = ((ApplicationSetting) getApplicationContext());
			Intent intent = new Intent(this, IntroActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// Passing null keeps the framework from restoring any saved view state.
		super.onCreate(null);
		if (savedInstanceState != null)
			return;

		this.getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		m_app = ((ApplicationSetting) getApplicationContext());

		m_volleyImageLoader =  m_app.getImageLoader();
		m_app.getXmppEndPoint().setVideoConnectListener(this);
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Connect);

		Intent intent = getIntent();
		if (intent != null) {
			m_UserInfo = (UserInfo) intent.getSerializableExtra("user");
			// The extras need a non-null "user", because init and every listener read m_UserInfo
			// without checking it.
			SendCall = intent.getBooleanExtra("SendCall", false);
			m_nEncoding = intent.getIntExtra("Encoding", 0);
		}

		setContentView(R.layout.activity_videoconnect);
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		m_nVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Raises quiet volume to a floor so the bell can be heard, e.g. 5 becomes 8 while 12 stays
		// 12; m_nVolume keeps the original 5 for onDestroy.
		if(m_nVolume < 8) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC , 8, 0);
		} else {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC , m_nVolume, 0);
		}

		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		init();
	}

	@Override
	protected void onResume() {

		super.onResume();
	    IgawCommon.startSession(this);	    
		
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		IgawCommon.endSession();
	}
	
	/**
	 * Runs on every close path except a restored instance: the bell, vibration and timeout stop,
	 * the server call flag is set to 0, the peer gets "video_disconnect", and the XMPP end point
	 * drops this listener and goes back to Ready.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A restored instance closed in onCreate and started nothing to stop
		if (mAudio == null)
			return;
		bellStop();
		if(mAudio != null) {
			mAudio.release();
		}
		// Flag 0 clears the call mark that init set with flag 1 for outgoing calls; it is sent for
		// incoming calls too.
		m_app.getWeb().setVideoCk(this, m_app.getMe().UserId, m_UserInfo.UserId, 0, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
			}
			@Override
			public void onFailure(int p_intErrCode, String p_strErrorMsg) {
				// getIdentifier returns 0 when no string resource is named after the server
				// message, so the raw message is shown; otherwise its localized text is used.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(VideoConnectActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
		// Restores the volume read in onCreate, undoing the raise to 8.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC , m_nVolume, 0);
		mDisconnectTimeHandler.removeMessages(0);
	 	m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_disconnect");
	 	m_app.getXmppEndPoint().setVideoConnectListener(null);
	 	m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
		// Reset to -1 together with the Ready state.
		m_app.getXmppEndPoint().m_VideoReady_First = -1;

	}
	/**
	 * Queued 2 s after a new user taps accept; it sits on the main looper, so it still opens
	 * MainActivity with "go_shop" set after this activity has finished.
	 */
	private Handler newuserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(VideoConnectActivity.this, MainActivity.class);
			intent.putExtra("go_shop", 1);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			m_app.getMe().NewUser = false;
			newuserHandler.removeMessages(0);
		}
	};

	// Repeats a 2 second vibration every 3 seconds until removed
	private Handler mVibratorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			vibrator.vibrate(2000);
			mVibratorHandler.sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * Call timeout: 25 s after the server accepts an outgoing call, or 20 s after an incoming call
	 * starts ringing; it clears NewUser and closes, which runs the onDestroy clean-up.
	 */
	private Handler mDisconnectTimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			m_app.getMe().NewUser = false;
			finish();
		}
	};

	/**
	 * Plays the raw "phonebell" resource in a loop; any exception from setDataSource or prepare is
	 * ignored, and start is still called.
	 */
	public void bellPlay() {
		try {
			mAudio.setDataSource(VideoConnectActivity.this, Uri.parse("android.resource://" + m_app.getPackageName() + "/raw/phonebell"));
			mAudio.setLooping(true);
			mAudio.prepare();
		} catch(Exception e) {
		}
		mAudio.start();

	}
	/**
	 * Also cancels the call timeout, so it is used before leaving the screen or opening a room;
	 * mAudio and vibrator must already be set by init.
	 */
	public void bellStop() {
		mDisconnectTimeHandler.removeMessages(0);
		if(mAudio.isPlaying()) {
			mAudio.stop();
		}
		vibrator.cancel(); 
		mVibratorHandler.removeMessages(0);
	}
	
	/**
	 * Fills the peer's profile views, starts the outgoing or incoming flow, and wires the four
	 * buttons; it must run after m_UserInfo is read and setContentView is done.
	 */
	private void init() {
		NetworkImageView imgUserImage = findViewById(R.id.vc_userimg);
		ImageView imgVipLevel = findViewById(R.id.vc_img_viplevel);
		ImageView imgFlag = findViewById(R.id.vc_flag);
		TextView txtNickName = findViewById(R.id.vc_nickname);
		TextView txtState = findViewById(R.id.vc_state);
		ImageView imgSex = findViewById(R.id.vc_sex);
		TextView txtAge = findViewById(R.id.vc_age);
		LinearLayout llDisconnect = findViewById(R.id.vc_ll_disconnect);
		LinearLayout llConnect = findViewById(R.id.vc_ll_connect);
		ImageView imgDisconnect = findViewById(R.id.vc_disconnect);
		ImageView imgAccept = findViewById(R.id.vc_accept);
		ImageView imgRefusal = findViewById(R.id.vc_refusal);
		ImageView imgBlock = findViewById(R.id.vc_block);
		ImageView imgLogo = findViewById(R.id.vc_logo);
		Animation aniLoading = AnimationUtils.loadAnimation(this, R.anim.ani_loding);
		imgLogo.startAnimation(aniLoading);

		mAudio = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (m_UserInfo.Sex == 1) {
			imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
		} else {
			imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
		}
		imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);
		// VIP levels 1 to 4 each get a badge; any other value hides it but keeps its space.
		switch (m_UserInfo.VipLevel) {
			case 1:
				imgVipLevel.setImageResource(R.drawable.level_bronze);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgVipLevel.setImageResource(R.drawable.level_silver);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 3:
				imgVipLevel.setImageResource(R.drawable.level_gold);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 4:
				imgVipLevel.setImageResource(R.drawable.level_dia);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			default:
				imgVipLevel.setVisibility(View.INVISIBLE);
				break;
		}
		// getIdentifier returns 0 when there is no drawable named after FlagCode.
		int flagCode = getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", getPackageName());
		imgFlag.setImageResource(flagCode);

		txtNickName.setText(m_UserInfo.NickName);

		Calendar cal = Calendar.getInstance();
		int thisYear = cal.get(Calendar.YEAR);
		// Age is treated as a birth year, so a stored B shows as current year minus B.
		txtAge.setText(String.valueOf(thisYear - m_UserInfo.Age));

		if (m_UserInfo.Sex == 1) {
			imgSex.setImageResource(R.drawable.msg_img_f);
			txtAge.setTextColor(getResources().getColor(R.color.main_sex_f));
		} else {
			imgSex.setImageResource(R.drawable.msg_img_m);
			txtAge.setTextColor(getResources().getColor(R.color.main_sex_m));
		}

		if (SendCall) {
			txtState.setText(getString(R.string.video_connect));
			llDisconnect.setVisibility(View.VISIBLE);
			llConnect.setVisibility(View.GONE);

			// Flag 1 marks this caller as in a call on the server, and only a successful reply
			// sends the XMPP call and starts the 25 s timeout; a failure just shows a toast and
			// leaves the screen open.
			m_app.getWeb().setVideoCk(this, m_app.getMe().UserId, m_UserInfo.UserId, 1, new Net.OnResponseListener() {
				@Override
				public void onSuccess(Net.ResponseResult p_result) {
					// The call message carries the peer's CallHeart value after the "video_call_"
					// prefix.
					m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_call_" + m_UserInfo.CallHeart);
					mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 25000);

					// Only peers with ids above 1000 also get a text marker and a local chat entry
					// for the call.
					if(m_UserInfo.UserId > 1000) {
						long w_Time = System.currentTimeMillis();
						m_app.getXmppEndPoint().sendMsgText(m_UserInfo, "#msguser#video#", w_Time);
						m_app.getDbManager().addMessage(m_UserInfo.UserId, m_app.getResources().getString(R.string.msguser_video), w_Time, 1, 0, 0);
						m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time,
								m_app.getResources().getString(R.string.msguser_video), false, m_UserInfo.Vip);
					}
				}
				@Override
				public void onFailure(int p_intErrCode, String p_strErrorMsg) {
					int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
					Toast.makeText(VideoConnectActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			txtState.setText(getString(R.string.video_calls));
			// In vibrate mode, the phone vibrates if either the sound or the vibration setting is
			// 1. In normal mode, sound 1 rings and vibration 1 vibrates, e.g. 1 and 0 rings only.
			// Silent mode does neither.
			switch (mAudioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_VIBRATE:
					if(m_app.getMe().NotiSound == 1) {
						mVibratorHandler.sendEmptyMessage(0);
					} else {
						if(m_app.getMe().NotiVibration == 1 ){
							mVibratorHandler.sendEmptyMessage(0);
					    }  	
					}
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					   if(m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 1) {
						  bellPlay();
						  mVibratorHandler.sendEmptyMessage(0);	    				  
					   } else if(m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 0) {
						 bellPlay();
				       } else if(m_app.getMe().NotiSound == 0 && m_app.getMe().NotiVibration == 1) {
						 mVibratorHandler.sendEmptyMessage(0);
				       }
					break;
				case AudioManager.RINGER_MODE_SILENT:
					break;
			}
			llDisconnect.setVisibility(View.GONE);
			llConnect.setVisibility(View.VISIBLE);
			// The incoming call stops ringing and closes after 20 s if no button is pressed.
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 20000);
		}
		// The hang-up button is only visible for outgoing calls; for a non-new user it tells the
		// peer first, and onDestroy then sends "video_disconnect" again.
		imgDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_app.getMe().NewUser) {
					m_app.getMe().NewUser = false;
					bellStop();
					finish();
				} else {
					m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_disconnect");
					finish();
				}
			}
		});
		imgAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From Android M on, missing camera or microphone permissions are requested under
				// code 1, and onRequestPermissionsResult calls Connect once all of them are
				// granted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!func_PermissionCheck())
						requestPermissions(w_RequestPermission, 1);
					else
						Connect();
				}else{
					Connect();
				}
			}
		});
		// Refusing sends "video_refusal" unless the user is new; bellStop comes first so ringing
		// ends before the screen closes.
		imgRefusal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_app.getMe().NewUser) {
					m_app.getMe().NewUser = false;
					bellStop();
					finish();
				} else {
					bellStop();
					m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
					finish();
				}
			}
		});
		// Block also sends "video_refusal" and then asks the server to block the peer; the local
		// block list is updated only after the server replies.
		imgBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_app.getMe().NewUser) {
					m_app.getMe().NewUser = false;
					bellStop();
					finish();
				} else {
					bellStop();
					m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
					memberBlock();
					finish();
				}
			}
		});
	}
	/**
	 * Example: the first accept makes the count 1 and goes on; a second tap before the screen
	 * closes makes it 2 and only shows the wait toast. A new user is sent toward the shop instead
	 * of getting a room.
	 */
	public void Connect() {
		click_videochat_cnt++;
		if (click_videochat_cnt > 1) {
			Toast.makeText(this, getString(R.string.random_connect_waite), Toast.LENGTH_LONG).show();
		} else {
			if(m_app.getMe().NewUser) {
				Toast.makeText(this, getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
				newuserHandler.sendEmptyMessageDelayed(0, 2000);
				bellStop();
				finish();
			} else {
				bellStop();
				makeVideoRoom();
			}
		}
	}

	/**
	 * On success the peer is added to the local block table; on failure the server message is
	 * shown, localized when a string resource has that name.
	 */
	private void memberBlock(){
		m_app.getWeb().setBlock(this, m_app.getMe().UserId, m_UserInfo.UserId, false, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
			}
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(VideoConnectActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * An empty or null room URL from the server falls back to the app's default signal URL; a
	 * failure closes the screen.
	 */
	private void makeVideoRoom() {
		m_app.getWeb().getVideoUrl(this, m_app.getMe().UserId, m_UserInfo.UserId, m_nEncoding, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.GetVideoUrl w_result = (Net.GetVideoUrl) p_result;
				String roomUrl = w_result.roomUrl;
				if (roomUrl == null || "".equals(roomUrl)) {
					roomUrl = m_app.getSignalUrl();
				}

				// Room id carries time, caller and callee separated by '_'
				String roomId = String.format(Locale.US, roomUrl + "/?r=liveroom_%d_%d_%d",
						System.currentTimeMillis(), m_app.getMe().UserId, m_UserInfo.UserId);
				connectRoom(roomId);
			}
			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Split on '_', index 1 is the time, 2 is my id and 3 is the peer id; these positions hold
	 * only while the room URL has no underscore of its own.
	 */
	private void connectRoom(final String p_roomId) {
		String[] videoLog = p_roomId.split("_");
		m_app.getWeb().getVideoLog(this, videoLog[1], videoLog[2], videoLog[3], URLEncoder.encode(p_roomId), new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
				m_VideoIndex = w_result.videoIndex;

				// Adding the server's video index makes a fifth field, e.g. "…liveroom_T_42_77_5",
				// the shape that gotoVideoChatting parses.
				String p_RoomId = p_roomId + '_' + m_VideoIndex;
				gotoVideoChatting(p_RoomId);
				// The chat screen opens before the peer is sent the room id, so this device joins
				// the room first.
				m_app.getXmppEndPoint().sendVideoStartMsg(m_UserInfo, p_RoomId);
			}
			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}



	
	/**
	 * Used both by this side after logging the call and by onVideoConnOkMessage with the peer's
	 * room id; either way the id needs five '_' fields, and field 4 must be an integer.
	 */
	private void gotoVideoChatting(String p_roomId) {
		mDisconnectTimeHandler.removeMessages(0);
		// -1 is passed on as the maximum call time.
		int w_nMaxTimeInSeconds = -1;
		String[] videoLog = p_roomId.split("_");
		m_VideoIndex = Integer.parseInt(videoLog[4]);
		Intent w_i = new Intent(this, VideoChatActivity.class);
		w_i.putExtra("user", m_UserInfo);
		w_i.putExtra("roomId", p_roomId);
		w_i.putExtra("MaxTimeInSeconds", w_nMaxTimeInSeconds);
		// The time and both ids are passed through to VideoChatActivity, which returns them for
		// the end log.
		w_i.putExtra("DeviceTime", videoLog[1]);
		w_i.putExtra("ToUser", videoLog[2]);
		w_i.putExtra("FromUser", videoLog[3]);
		w_i.putExtra("VideoLogIndex", m_VideoIndex);
		w_i.putExtra("Encoding", m_nEncoding);
		startActivityForResult(w_i, VIDEO_DIRECT_REQ);
	}	
	
	/**
	 * Refreshes the user's Heart and Coin from the server and saves them; a failure shows the
	 * message and closes.
	 */
	private void getUserItem() {
		m_app.getWeb().getUserItem(this, m_app.getMe().UserId, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;
				m_app.getMe().Heart = w_result.Heart;
				m_app.getMe().Coin = w_result.Coin;
				m_app.getMe().save(VideoConnectActivity.this);
			}
			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Only a successful return from the video chat is handled; it clears the busy flag, sends the
	 * call length and video index to the end log, and then closes.
	 */
	@Override
	public void onActivityResult(int p_nRequestCode, int p_nResultCode, Intent p_data)
	{
		if (p_nResultCode == RESULT_OK && p_nRequestCode == VIDEO_DIRECT_REQ)
		{
			int w_nVideoChattingTimeInSeconds = p_data.getIntExtra("ChatTimeInSeconds", 0);
			boolean w_bAutoDisconnected = p_data.getBooleanExtra("AutoDisconnected", false);
			String w_time =  p_data.getStringExtra("DeviceTime");
			String w_toUser =  p_data.getStringExtra("ToUser");
			String w_fromUser =  p_data.getStringExtra("FromUser");
			int w_nCoin = p_data.getIntExtra("ReturnCoin", 0);
			int w_nGiftCoin = p_data.getIntExtra("GiftCoin", 0);

			// FromUser must be numeric, or parseInt throws; the busy update is sent without a
			// listener.
			m_app.getWeb().func_setBusy(this, m_app.getMe().UserId, Integer.parseInt(w_fromUser), 0, null);
			m_app.getWeb().getVideoEndLog(this, w_time, w_toUser, w_fromUser, w_nVideoChattingTimeInSeconds, m_VideoIndex, new Net.OnResponseListener() {
				@Override
				public void onSuccess(Net.ResponseResult p_result) {
					getUserItem();
					finish();
				}
				@Override
				public void onFailure(int ErrCode, String p_strErrorMsg) {
					Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
					finish();
				}
			});
			finish();
		}
	}
	@Override
	public void onVideoConnMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {

		// Messages from the current peer end the screen, most with a reason toast; any other
		// content from the peer is ignored.
		if(m_UserInfo.UserId == p_userInfo.UserId) {
			if("video_disconnect".equals(p_Content)) {
				finish();
			} else if("video_change_heart".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_change_heart), Toast.LENGTH_LONG).show();
				finish();
			} else if("video_refusal".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
				finish();
			} else if("video_not".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_refusal_state), Toast.LENGTH_LONG).show();
				finish();
			} else if("video_connect".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_on_the_phone), Toast.LENGTH_LONG).show();
				finish();
			} else if("video_not_ready".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_error), Toast.LENGTH_LONG).show();
				finish();
			} else if("video_no_time".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_no_time), Toast.LENGTH_LONG).show();
				finish();
			}

		} else {
			// Another user calling while this call is in progress is told we are busy
			if(p_Content.startsWith("video_call_") || p_Content.startsWith("video_tollfree_")) {
				m_app.getXmppEndPoint().sendMsg(p_userInfo, "video_connect");
			}
		}
	}
	
	/**
	 * The peer accepted and sent a ready room id, so this side goes straight to the chat screen
	 * without asking the server for a room.
	 */
	@Override
	public void onVideoConnOkMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {
		gotoVideoChatting(p_Content);	
	}
	
	
	/**
	 * Filled by func_PermissionCheck with only the permissions not yet granted, so the request
	 * asks for just those.
	 */
	String[] w_RequestPermission;
	@TargetApi(Build.VERSION_CODES.M)
	public boolean func_PermissionCheck(){

		boolean isCheck = true;
		String[] w_Permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
		List<String> w_ListPermission = new ArrayList<String>();
		for (int i = 0; w_Permissions.length > i; i++){
			if (ContextCompat.checkSelfPermission(this, w_Permissions[i]) != PackageManager.PERMISSION_GRANTED){
				isCheck = false;
				w_ListPermission.add(w_Permissions[i]);
			}
		}
		w_RequestPermission = w_ListPermission.toArray(new String[w_ListPermission.size()]);
		return isCheck;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case 1 :
				if(grantResults.length > 0){
					boolean isCheck = true;
					for (int i = 0; grantResults.length > i; i++){
						if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
							isCheck = false;
							break;
						}
					}
					if(isCheck) Connect();
				}
				break;
		}
	}

}
