/*
 * Full-screen progress dialog used while a request is running. show and dismiss act only when the
 * visible state actually changes. The back key marks the dialog as cancelled, and while
 * isCommiting is true key events are consumed so back cannot close it.
 */
package com.example.xingtai110.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;

import com.example.xingtai110.R;

public class MyProgressDialog extends Dialog {

    /**
     * Set by the back key and reset each time the dialog is shown, letting callers see whether the
     * user backed out.
     */
    public boolean isCancel = false;
    public boolean isCommiting = false;

    static RotateAnimation anim;

    public MyProgressDialog(final Context context) {
	super(context);
	getContext().setTheme(R.style.dialogProgress);
	View view = LayoutInflater.from(context).inflate(
		R.layout.progress_dialog, null);
	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT);
	addContentView(view, lp);

    }

    @Override
    public void dismiss() {
	if (isShowing()) {
	    super.dismiss();
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    isCancel = true;
	}
	// While committing, every key is consumed; isCancel is still set by back.
	return isCommiting ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	super.onTouchEvent(event);
	// Touches still reach the base handling first, but the event is always reported as not
	// consumed.
	return false;
    }

    @Override
    public void show() {
	if (!isShowing()) {
	    super.show();
	    isCancel = false;
	}
    }
}
