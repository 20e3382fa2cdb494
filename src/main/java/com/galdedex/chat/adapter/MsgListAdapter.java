/*
 * Builds the rows of a chat screen from a list of MsgListInfo entries, picking one of two layouts
 * by the entry's me field and filling one of several message kinds by its type field. getView
 * computes each row in full, adding a date header whenever getDayCheck finds a new day since the
 * previous entry, and formats times with getTimeChange and getDateChange. Row taps are passed on
 * through OnImageClickListener. Tapping a locked image opens a yes/no dialog whose listener is
 * this adapter; the message id is stored in msg_id until onDialogYes sends the server request,
 * saves the returned heart count and records the message with the database manager.
 */
package com.galdedex.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.galdedex.chat.ApplicationSetting;
import com.galdedex.chat.R;
import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.network.Net;
import com.galdedex.chat.ui.fragment.YorNDialogFragment;
import com.galdedex.chat.util.BlurImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * List adapter for chat messages. It also receives the answer from the confirmation dialog it
 * shows for locked images, which links getView's click handling to onDialogYes through the msg_id
 * field.
 */
@SuppressWarnings("deprecation")
public class MsgListAdapter extends BaseAdapter implements YorNDialogFragment.OnDialogYorNInputListener {

	private ApplicationSetting m_app = null;
	private Context context;
	private ArrayList<MsgListInfo> arrMsgListInfo;
	LayoutInflater inflater;
	private OnImageClickListener m_OnImageClickListener;
	FragmentManager manager;
	private YorNDialogFragment m_YorNDialogFragment;
	/**
	 * Number of the locked image message whose dialog was opened last. It is written by the image
	 * click handler and read in onDialogYes.
	 */
	private int msg_id;
	private Target target;
	private String version;
	String finalImgUrl;

	/**
	 * Stores the caller's list itself rather than a copy, so the caller's changes show after the
	 * adapter is notified. The Volley image loader and the database, user and web helpers all come
	 * from the ApplicationSetting application object.
	 */
	public MsgListAdapter(Context p_context, ArrayList<MsgListInfo> p_MsgList, OnImageClickListener p_OnImageClickListener, FragmentManager p_manager) {
		context = p_context;
		m_app = (ApplicationSetting) p_context.getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		arrMsgListInfo = p_MsgList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_OnImageClickListener = p_OnImageClickListener;
		manager = p_manager;
	}

	/**
	 * Callbacks to the screen that owns the list. Row taps call the view methods, and onImageClick
	 * is called only after a locked image has been paid for on the server.
	 */
	public interface OnImageClickListener {
		public void onImageClickView(String p_strImgUrl);

		public void onImageClick();

		public void onMessageClickView(String p_message, int p_position);

		public void onFriendClickView();

		public void onMessageTollFree();

		public void onGiftHeart(String p_giftHeart);
	}

	@Override
	public int getCount() {
		return arrMsgListInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return arrMsgListInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Field initializers run before the constructor body whatever their place in the class, so
	 * this null is set first and the constructor's loader then replaces it.
	 */
	private ImageLoader m_volleyImageLoader = null;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Type codes compared with MsgListInfo.type. you is compared with MsgListInfo.me instead and
		// shares the value 0 with message.
		final int you = 0;
		final int img = 1;
		final int message = 0;
		final int gift = 2;
		final int video = 3;
		final int exchgCoin = 4;
		final int emoticon = 5;
		final int tollfree = 6;

		// A new row view is inflated on every call and convertView is not reused, so every
		// visibility below is set from scratch for each row. If the entry is null, convertView is
		// returned as it was passed in.
		final MsgListInfo w_msgListInfo = arrMsgListInfo.get(position);
		boolean dayCheck = false;

		// A fresh dialog is made on each call. The image click handler reads this field when it is
		// tapped, so it shows whichever instance was created last.
		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);

		if (w_msgListInfo != null) {

			// The first row always gets a date header; later rows get one only when getDayCheck
			// finds a newer day than the previous entry's time.
			if (position == 0) {
				dayCheck = true;
			} else {
				dayCheck = getDayCheck(arrMsgListInfo.get(position - 1).time, w_msgListInfo.time);
			}

			// Entries whose me equals 0 use the other user's layout; any other value uses the
			// layout for the current user's own messages.
			if (w_msgListInfo.me == you) {
				convertView = inflater.inflate(R.layout.item_msgbg_you, parent, false);

				LinearLayout w_msg2Box = convertView.findViewById(R.id.msg_you_box);
				NetworkImageView w_ivEmoticon = convertView.findViewById(R.id.msg_you_emoticon);

				TextView w_msg = convertView.findViewById(R.id.msg_you_msg);
				ImageView w_btn_friend = convertView.findViewById(R.id.msg_you_btn_friend);
				LinearLayout w_btnTollFree = convertView.findViewById(R.id.msg_you_btn_tollfree);
				final ImageView w_ivMessage = convertView.findViewById(R.id.msg_you_image);
				LinearLayout w_msg2Ly = convertView.findViewById(R.id.msg_you2_heart);
				TextView w_msg2 = convertView.findViewById(R.id.msg_you2_txt);
				TextView w_Time = convertView.findViewById(R.id.msg_you_date);
				LinearLayout w_btn_GiftHeart = convertView.findViewById(R.id.msg_you_btn_giftheart);
				TextView w_txt_GiftHeart = convertView.findViewById(R.id.msg_you_giftheartinfo);

				LinearLayout w_bgExit = convertView.findViewById(R.id.chat_msg_you_exit);
				LinearLayout w_bg = convertView.findViewById(R.id.chat_msg_you);
				TextView w_txtBgExit = convertView.findViewById(R.id.chat_msg_you_exit_txt);

				LinearLayout w_llDate = convertView.findViewById(R.id.msg_bg_ydatebg);
				TextView w_Date = convertView.findViewById(R.id.msg_bg_ydate);

				if (dayCheck) {
					w_Date.setText(getDateChange(w_msgListInfo.time));
					w_llDate.setVisibility(View.VISIBLE);
				} else {
					w_llDate.setVisibility(View.GONE);
				}

				// Defaults for every type: the message box is shown and the emoticon and toll-free
				// views are hidden. Only the emoticon and tollfree branches change these.
				w_msg2Box.setVisibility(View.VISIBLE);
				w_ivEmoticon.setVisibility(View.GONE);
				w_btnTollFree.setVisibility(View.GONE);

				if (w_msgListInfo.type == message) {
					if (w_msgListInfo.message.startsWith("###EXIT###_") == false) {

						w_btn_friend.setVisibility(View.GONE);
						w_ivMessage.setVisibility(View.GONE);
						w_msg2Ly.setVisibility(View.GONE);
						w_btn_GiftHeart.setVisibility(View.GONE);
						w_txt_GiftHeart.setVisibility(View.GONE);

						w_msg.setText(w_msgListInfo.message);
						w_msg.setVisibility(View.VISIBLE);
					}else{

						w_bg.setVisibility(View.GONE);
						w_bgExit.setVisibility(View.VISIBLE);
						// Only the text between the first and second underscore is shown.
						// "###EXIT###_bye" gives "bye", "###EXIT###_a_b" gives only "a", and
						// "###EXIT###_" gives "".
						String[] array = w_msgListInfo.message.split("_", -1);
						// No locale is given, so the pattern is formatted in the device's default
						// locale.
						SimpleDateFormat date = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
						w_txtBgExit.setText(date.format(w_msgListInfo.time) + "\n" + array[1]);
					}

					// Set for both ordinary and exit messages, and it passes the raw text, exit
					// prefix included, with the row position.
					w_msg2Box.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (m_OnImageClickListener != null) {
								m_OnImageClickListener.onMessageClickView(w_msgListInfo.message, position);
							}
						}
					});

				} else if (w_msgListInfo.type == img) {

					w_btn_friend.setVisibility(View.GONE);
					w_msg.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.VISIBLE);

					// thumbnail URL: the file name gets an "s_" prefix
					String[] s_arrImage = w_msgListInfo.message.split("/");
					String imgUrl = "";
					int indexNum;

					// Every segment but the last is copied back with its slash. For
					// "dir/sub/pic.jpg" this gives "dir/sub/s_pic.jpg". String.split drops
					// trailing empty pieces, so "dir/pic/" gives "dir/s_pic".
					for (indexNum = 0; s_arrImage.length > indexNum; indexNum++) {
						if (s_arrImage.length - 1 > indexNum) {
							imgUrl = imgUrl + s_arrImage[indexNum] + "/";
						} else {
							imgUrl = imgUrl + "s_" + s_arrImage[indexNum];
						}
					}

					// Held by the row's image view (its tag) because Picasso holds a Target only
					// weakly. A Target with no other reference can be collected before the bitmap
					// arrives, and then the image is never set. The field keeps only the last one.
					target = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							w_ivMessage.setImageBitmap(BlurImage.fastblur(bitmap, 1, 15));
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {

						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
						}
					};
					w_ivMessage.setTag(target);

					// locked image: shown blurred until the user confirms viewing it
					if (m_app.getDbManager().getimgMsg(w_msgListInfo.no) == 1) {

						// A height of 0 makes Picasso keep the aspect ratio at a width of 150. The
						// bitmap reaches the view through the Target, which blurs it first.
						Picasso.with(context).load(imgUrl).resize(150, 0).error(R.drawable.icon).into(target);

						finalImgUrl = imgUrl;

						w_ivMessage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								msg_id = w_msgListInfo.no;
								// Storing msg_id before show is what lets onDialogYes know which
								// message to record. The last argument, 1, comes back to this
								// adapter as p_data.
								m_YorNDialogFragment.show(manager, context.getString(R.string.msg_img_ck_title), context.getString(R.string.msg_img_ck), 1);
							}
						});
					} else {

						Picasso.with(context).load(imgUrl).resize(150, 0).error(R.drawable.icon).into(w_ivMessage);

						w_ivMessage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								if (m_OnImageClickListener != null) {
									m_OnImageClickListener.onImageClickView(w_msgListInfo.message);
								}
							}
						});
					}
				} else if (w_msgListInfo.type == gift) {
					w_btn_friend.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);
					w_msg.setVisibility(View.GONE);
					// The text is a space, the character with code 215, a space and the whole
					// message.
					w_msg2.setText(" "+ (char) 215 +" " + w_msgListInfo.message);
					w_msg2Ly.setVisibility(View.VISIBLE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);

				} else if (w_msgListInfo.type == video) {

					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
					w_btn_friend.setVisibility(View.VISIBLE);

					w_btn_friend.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (m_OnImageClickListener != null) {
								m_OnImageClickListener.onFriendClickView();
							}
						}
					});

				} else if (w_msgListInfo.type == exchgCoin) {
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.VISIBLE);
					w_btn_GiftHeart.setVisibility(View.VISIBLE);
					w_txt_GiftHeart.setVisibility(View.VISIBLE);
					// Only the part before the first underscore is shown. For "30_x" the label
					// ends with "30", while onGiftHeart receives the full message.
					String[] w_GiftHeart = w_msgListInfo.message.split("_");
					w_msg2.setText(" "+ (char) 215 +" " + w_GiftHeart[0]);

					w_msg.setVisibility(View.GONE);
					w_btn_friend.setVisibility(View.GONE);

					w_btn_GiftHeart.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							m_OnImageClickListener.onGiftHeart(w_msgListInfo.message);
						}
					});
				} else if (w_msgListInfo.type == emoticon) {
					w_msg2Box.setVisibility(View.GONE);
					w_ivEmoticon.setVisibility(View.VISIBLE);
					w_btn_friend.setVisibility(View.GONE);
					w_msg.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);

					w_ivEmoticon.setDefaultImageResId(R.mipmap.icon);
					w_ivEmoticon.setImageUrl(w_msgListInfo.message, m_volleyImageLoader);
				} else if (w_msgListInfo.type == tollfree) {
					w_btn_friend.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
					// The toll-free button stays hidden unless the current user's Sex field is 1.
					// The listener is attached in either case, but a hidden button can't be
					// tapped.
					if (m_app.getMe().Sex == 1) {
						w_btnTollFree.setVisibility(View.VISIBLE);
					}

					w_btnTollFree.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							m_OnImageClickListener.onMessageTollFree();
						}
					});

				} else {
					w_btn_friend.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
				}

				w_Time.setText(getTimeChange(w_msgListInfo.time));



			} else { // me
				// Own messages handle only the message, img, gift and emoticon types. Every other
				// type, including video and exchange rows, falls to plain text.
				convertView = inflater.inflate(R.layout.item_msgbg_me, parent, false);

				LinearLayout w_msg2Box = convertView.findViewById(R.id.msg_me_box);
				NetworkImageView w_ivEmoticon = convertView.findViewById(R.id.msg_me_emoticon);

				TextView w_msg = convertView.findViewById(R.id.msg_me_msg);
				NetworkImageView w_ivMessage = convertView.findViewById(R.id.msg_me_image);
				LinearLayout w_msg2Ly = convertView.findViewById(R.id.msg_me2_heart);
				TextView w_msg2 = convertView.findViewById(R.id.msg_me2_txt);

				TextView w_Time = convertView.findViewById(R.id.msg_me_date);

				LinearLayout w_llDate = convertView.findViewById(R.id.msg_bg_mdatebg);
				TextView w_Date = convertView.findViewById(R.id.msg_bg_mdate);

				if (dayCheck) {
					w_Date.setText(getDateChange(w_msgListInfo.time));
					w_llDate.setVisibility(View.VISIBLE);
				} else {
					w_llDate.setVisibility(View.GONE);
				}

				w_msg2Box.setVisibility(View.VISIBLE);
				w_ivEmoticon.setVisibility(View.GONE);

				if (w_msgListInfo.type == message) {
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
				} else if (w_msgListInfo.type == img) {

					w_msg.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.VISIBLE);

					w_ivMessage.setDefaultImageResId(R.mipmap.icon);

					// thumbnail URL: the file name gets an "s_" prefix
					String[] s_arrImage = w_msgListInfo.message.split("/");
					String imgUrl = "";
					int indexNum;

					for (indexNum = 0; s_arrImage.length > indexNum; indexNum++) {
						if (s_arrImage.length - 1 > indexNum) {
							imgUrl = imgUrl + s_arrImage[indexNum] + "/";
						} else {
							imgUrl = imgUrl + "s_" + s_arrImage[indexNum];
						}
					}

					// Own images are loaded through Volley's NetworkImageView with no lock or
					// blur, and a tap always opens the full image.
					w_ivMessage.setImageUrl(imgUrl, m_volleyImageLoader);
					w_ivMessage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (m_OnImageClickListener != null) {
								m_OnImageClickListener.onImageClickView(w_msgListInfo.message);
							}
						}
					});
				} else if (w_msgListInfo.type == gift) {
					w_ivMessage.setVisibility(View.GONE);

					w_msg.setVisibility(View.GONE);
					w_msg2.setText(" "+ (char) 215 +" " + w_msgListInfo.message);
					w_msg2Ly.setVisibility(View.VISIBLE);

				} else if (w_msgListInfo.type == emoticon) {
					w_msg2Box.setVisibility(View.GONE);
					w_ivEmoticon.setVisibility(View.VISIBLE);

					w_msg.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);

					w_ivEmoticon.setDefaultImageResId(R.mipmap.icon);
					w_ivEmoticon.setImageUrl(w_msgListInfo.message, m_volleyImageLoader);
				} else {
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
				}

				// Every row gets its clock time, whatever its type.
				w_Time.setText(getTimeChange(w_msgListInfo.time));
			}
		}

		return convertView;
	}

	public String getTimeChange(long p_time) {
		// Shows only the time of day, formatted by DateUtils according to the device's settings.
		return DateUtils.formatDateTime(context, p_time, DateUtils.FORMAT_SHOW_TIME);

	}

	/**
	 * Formats the year, month and day of both times separately and returns true if any part of the
	 * current one is larger. Previous 2021.3.31 and current 2021.4.1 give true because month 3 is
	 * less than 4. Two times on the same day give false.
	 */
	public boolean getDayCheck(long p_before_time, long p_now_time) {
		SimpleDateFormat dateYear = new SimpleDateFormat("yyyy", Locale.getDefault());
		SimpleDateFormat dateMonth = new SimpleDateFormat("M", Locale.getDefault());
		SimpleDateFormat dateDay = new SimpleDateFormat("d", Locale.getDefault());

		if ((Integer.parseInt(dateYear.format(p_before_time)) < Integer.parseInt(dateYear.format(p_now_time))) || (Integer.parseInt(dateMonth.format(p_before_time)) < Integer.parseInt(dateMonth.format(p_now_time)))
				|| (Integer.parseInt(dateDay.format(p_before_time)) < Integer.parseInt(dateDay.format(p_now_time)))) {
			return true;
		} else {
			return false;
		}
	}

	public String getDateChange(long p_time) {
		// Date with the year and an abbreviated month name, used for the day header above a row.
		return DateUtils.formatDateTime(context, p_time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);

	}

	@Override
	public void onDialogYes(int p_data) {
		// Sends the current user's id and the userId of the first entry in the list, so the list
		// must not be empty when Yes is chosen.
		m_app.getWeb().msgImage(context, m_app.getMe().UserId, arrMsgListInfo.get(0).userId, new Net.OnResponseListener() {

			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				// Casts the result to UserHeartResult, so this request's success result must be of
				// that type.
				Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;

				// The new heart count is saved before the message is recorded with setimgMsg.
				// onImageClick then tells the host to react, for example by refreshing the list.
				m_app.getMe().Heart = w_result.UserHeart;
				m_app.getMe().save(context);

				m_app.getDbManager().setimgMsg(msg_id);
				m_OnImageClickListener.onImageClick();
			}

			@Override
			public void onFailure(int p_intErrCode, String p_strErrorMsg) {
				// The server's error text is used as the name of a string resource. If no such
				// resource exists, getIdentifier returns 0 and the text itself is shown.
				int serverErrCode = context.getResources().getIdentifier(p_strErrorMsg, "string", context.getPackageName());

				Toast.makeText(context, serverErrCode == 0 ? p_strErrorMsg : context.getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	public void onDialogNo(int p_data) {

	}

}
