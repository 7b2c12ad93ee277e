/*
 * Supplies the smiley picker: each position maps to the code at the same index of SmsHandler.CODES
 * as its item and to the bitmap at that index of the shared static lists as its view. The first
 * constructor call decodes all eight drawables into lists, and later instances reuse them. The
 * order of SMILEYS must therefore match CODES.
 */
package com.example.xingtai110.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.xingtai110.R;
import com.example.xingtai110.info.SmsHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: SMSAdapter
 * @Description: 表情选择框的适配器，同时保存所有表情图片
 */
public class SMSAdapter extends BaseAdapter {

	// 表情图片，顺序与SmsHandler.CODES一致
	public static List<Bitmap> lists = new ArrayList<Bitmap>();

	private static final int[] SMILEYS = { R.drawable.smiley_0,
			R.drawable.smiley_1, R.drawable.smiley_2, R.drawable.smiley_3,
			R.drawable.smiley_4, R.drawable.smiley_5, R.drawable.smiley_6,
			R.drawable.smiley_7 };

	private Context context;

	public SMSAdapter(Context context) {
		this.context = context;
		// 表情图片只加载一次
		if (lists.isEmpty()) {
			for (int id : SMILEYS) {
				lists.add(BitmapFactory.decodeResource(context.getResources(), id));
			}
		}
	}

	public int getCount() {
		return SmsHandler.CODES.length;
	}

	public Object getItem(int position) {
		return SmsHandler.CODES[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A recycled view is reused only when it is an ImageView; anything else is replaced by a
		// new one.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
		}
		// position runs up to getCount, which is CODES.length, so lists must hold at least that
		// many bitmaps.
		imageView.setImageBitmap(lists.get(position));
		return imageView;
	}
}
