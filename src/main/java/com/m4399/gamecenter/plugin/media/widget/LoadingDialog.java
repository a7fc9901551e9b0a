/*
 * A loading dialog with one line of text, filled from a layout in the constructor. show sets the
 * text on each call, dismissing the dialog first if it is already showing and then showing it
 * again. Back cancels it, but a touch outside does not.
 */
package com.m4399.gamecenter.plugin.media.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m4399.gamecenter.plugin.media.R;

public class LoadingDialog extends Dialog {
	protected static final String TAG = "CommonLoadingDialog";

	private ViewGroup mContentView;
	private TextView mLoadingText;

	public LoadingDialog(Context context) {
		super(context, R.style.Common_Loading_Dialog);
		initView();
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		initView();
	}

	private void initView() {
		// The cast requires the layout's root to be a LinearLayout.
		mContentView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.m4399_view_common_loading_dialog, null);
		mLoadingText = mContentView.findViewById(R.id.mLoadingText);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(mContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	public void show(String msg){
		// Dismissing before re-showing means a second call only replaces the text.
		if (isShowing()){
			dismiss();
		}
		mLoadingText.setText(msg);
		super.show();
	}

	public void show(int msgId) {
		// Resolves the string resource, then shows the dialog through the String overload.
		show(getContext().getString(msgId));
	}
}
