/*
 * Feeds a list view with chat rows built from a shared List of ChatMessage. getView chooses a
 * layout from the message direction (-2 or -1) and type, then sets a relative time through
 * TimeUtil. It fills the content by type: type 0 text is split into smiley images and text views
 * added to a LinearLayout, type 1 is a file path shown as a thumbnail from getThumbNail, and type
 * 2 shows an audio icon. getCount and getItem read the same list, so the adapter reflects whatever
 * the caller puts in it.
 */
package com.example.xingtai110.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.xingtai110.R;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.info.SmsHandler;
import com.example.xingtai110.util.TimeUtil;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.StringTokenizer;

public class ChattingAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so the caller's later edits to this list are what getCount and getItem
	 * see.
	 */
	private List<ChatMessage> chatMessages;
    protected static final String TAG = "ChattingAdapter";
    
	public ChattingAdapter(Context context, List<ChatMessage> chatMessages) {
		this.context = context;
		this.chatMessages = chatMessages;
	}

	public int getCount() {
		return chatMessages.size();
	}

	public Object getItem(int position) {
		return chatMessages.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row slot, not the message.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder on each call, never attached to the view as a tag; it only groups the
		// three widgets for this call.
		ViewHolder viewHolder = new ViewHolder();
		// initialize the data 
		ChatMessage chatMessage = chatMessages.get(position);
		int direction = chatMessage.getDirection();
		int type = chatMessage.getType();
		// initialize the view
        if (direction == -2) { // incoming
        	// Type 0 picks the sms layouts, where the content container chatting_item_sms is
        	// looked up below; other types pick layouts whose state image and content text are
        	// filled below.
        	if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chatting_item_sms_from, null);
        	} else {
                convertView = LayoutInflater.from(context).inflate(R.layout.chatting_item_from, null);
        	}
        } else if (direction == -1) { // outgoing
        	if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chatting_item_sms_to, null);
        	} else {
                convertView = LayoutInflater.from(context).inflate(R.layout.chatting_item_to, null);
        	}
        }
        // initialize the widget
        viewHolder.time = (TextView) convertView.findViewById(R.id.chatting_time_tv);
        viewHolder.img = (ImageView) convertView.findViewById(R.id.chatting_state_iv);
        viewHolder.text = (TextView) convertView.findViewById(R.id.chatting_content_itv);
        // send time
        String timeStr = chatMessage.getTime();
        // A null or empty time leaves the time label as inflated.
        if (timeStr != null && !"".equals(timeStr)) {
	        String relativeTime = TimeUtil.getRelativeTime(timeStr);
	        viewHolder.time.setText(relativeTime);
        }
        // message content
        switch (type) {
	        case 0:
	        	LinearLayout llsms = (LinearLayout) convertView.findViewById(R.id.chatting_item_sms);	
	        	String content = chatMessage.getContent();
	        	Log.i(TAG, "getView():" + "MESAGE_TYPE_TXT, content=" + content);
	        	// The content is split on "/" and each token gets its slash back. A token known to
	        	// SmsHandler, or starting with a code, becomes an image from SMSAdapter.lists at its index. Consecutive
	        	// slashes yield no empty tokens.
	        	if (content.contains("/")) {
					StringTokenizer fenxi = new StringTokenizer(content,"/");
					// Content made only of slashes, such as "//", has no tokens, so nothing is
					// added to the container.
					if (fenxi.countTokens() > 0) {
						Log.i(TAG, "split counts="+fenxi.countTokens());
						while (fenxi.hasMoreTokens()) {
							String str = "/" + fenxi.nextToken();
							// str2 stays this same literal only if the full token matches a code
							// on the first pass; every shrink step replaces it with a new
							// non-empty tail.
							String str2 = "";
							int length = str.length();
							Log.i(TAG, str + " length=" + length);
							// The loop looks for the longest code at the token's start: it becomes
							// the image and the rest (str2) text after it, so "/微笑ab" shows the
							// image and "ab". For an unknown token the loop shrinks length down to 1,
							// leaving str2 as the token without its slash. For example, "ab" gives
							// str "/ab", then str2 "ab", and "/ab" is shown.
							while (length > 1) {
								if (SmsHandler.exist(str.substring(0, length))) {
									int index = SmsHandler.getIndex(str.substring(0, length));
									Log.i(TAG, str + " index=" + index);
						            ImageView smiley = new ImageView(context);
									smiley.setScaleType(ScaleType.FIT_CENTER);
									smiley.setImageBitmap(SMSAdapter.lists.get(index));
									llsms.addView(smiley);
									break;
								} else {
									length = length - 1;
									String str1 = str.substring(0,length);
									str2 = str.substring(length);
									Log.i(TAG, "str1="+str1);
									Log.i(TAG, "str2="+str2);
								}
							}
							// Being a reference check, this is false only when str2 was never
							// reassigned, that is when the whole token was a code, so no text view
							// follows the image.
							if (str2 != "") {
								TextView tv_see = new TextView(context);
								tv_see.setGravity(Gravity.CENTER);
								tv_see.setTextColor(Color.BLACK);
								tv_see.setText(length > 1 ? str2 : "/"+str2);
								llsms.addView(tv_see);
							}
						}
					}
	        	} else {
					TextView tv_see = new TextView(context);
					tv_see.setGravity(Gravity.CENTER);
					tv_see.setTextColor(Color.BLACK);
					tv_see.setText(content);
					llsms.addView(tv_see);
	        	}
	        	// Incoming sms rows get an extra empty centered TextView after the content.
	        	if (direction == -2) {
	        		TextView tv = new TextView(context);
	        		tv.setGravity(Gravity.CENTER);
	        		llsms.addView(tv);
	        	}
	            break;
	        case 1:
	        	// For type 1 the content holds the image file path.
	        	String filePath = chatMessage.getContent();
				try {
					Bitmap bitmap = getThumbNail(filePath, 100);
					// The fixed 100 by 80 box with FIT_XY stretches the thumbnail to fill it
					// whatever its aspect ratio.
					viewHolder.img.setLayoutParams(new LinearLayout.LayoutParams(100, 80));
					viewHolder.img.setScaleType(ScaleType.FIT_XY);
					viewHolder.img.setImageBitmap(bitmap);			
				    viewHolder.text.setText("");
				} catch (FileNotFoundException e) {
					Log.e(TAG, "发生异常："+e.toString());
				}
	            break;
	        case 2:
	        	// Type 2 always shows the fixed label "2''" and not the message content.
	        	viewHolder.text.setText("2''");
	        	viewHolder.img = (ImageView) convertView.findViewById(R.id.chatting_state_iv);
	        	// Direction -2 gets the receive icon; any other direction gets the send icon.
	        	if (direction == -2) {
		        	viewHolder.img.setImageResource(R.drawable.receive_audio);
	        	} else {
		        	viewHolder.img.setImageResource(R.drawable.send_audio);
	        	}
	            break;
        }
		return convertView;
	}

	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds, reads only the size; the second
	 * decodes pixels at a sample rate of width divided by THUMBNAIL_SIZE, truncated. A
	 * 1024-pixel-wide image with size 100 gives 10, which the decoder rounds down to 8; widths
	 * under 100 give 0, and the image is decoded at full size.
	 */
	private Bitmap getThumbNail(String uri, int THUMBNAIL_SIZE) throws FileNotFoundException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, opts);
		float maxWidth = opts.outWidth;
		opts.inSampleSize = (int) (maxWidth / THUMBNAIL_SIZE); // sample rate derived from the width only
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(uri, opts);
	}

	/**
	 * Groups the time label, state image and content text found in each inflated row.
	 */
	static class ViewHolder {
		TextView text;
		ImageView img;
		TextView time;
	}
}
