/*
 * A dialog with a title, a message, a close button and one or two horizontal buttons, built from
 * one layout in the constructor. Callers choose a theme and a listener, then call showDialog with
 * the texts, which shows the dialog at 90% of the device width. The left and close buttons always
 * dismiss it. The right button dismisses it unless a subclass overrides
 * isCloseDialogWhenRightBtnClick.
 */
package com.m4399.gamecenter.plugin.media.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m4399.framework.utils.DeviceUtils;
import com.m4399.gamecenter.plugin.media.R;

public class ButtonDialog extends Dialog implements View.OnClickListener {
	protected Button mLeftButton = null;
	protected Button mRightButton = null;
	protected ImageButton mBtnClose = null;
	protected TextView mDialogTitle = null;
	protected TextView mDialogMsg = null;
	protected LinearLayout mDialogContentTop = null;
	protected View mHoriSplitLine = null;

	/**
	 * Both listeners can be set at once. A left click then calls the two-button listener first and
	 * the one-button listener second.
	 */
	protected OneButtonListener mOnDialogOneButtonClickListener = null;
	protected TwoButtonListener mOnDialogTwoHorizontalBtnsClickListener = null;

	public interface OneButtonListener {
		public abstract void onButtonClick();
	}

	public interface TwoButtonListener {
		public abstract void onLeftBtnClick();

		public abstract void onRightBtnClick();
	}

	public ButtonDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		initViews();
	}

	public ButtonDialog(Context context, int theme) {
		super(context, theme);
		initViews();
	}

	/**
	 * Inflates without a parent and routes the close, left and right buttons to this dialog's
	 * onClick. Every setter below relies on the view fields assigned here.
	 */
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View contentView = inflater.inflate(R.layout.m4399_view_dialog_with_buttons, null);
		mDialogContentTop = contentView.findViewById(R.id.ll_dialog_content_top);
		mBtnClose = contentView.findViewById(R.id.btn_close);
		mLeftButton = contentView.findViewById(R.id.btn_dialog_horizontal_left);
		mRightButton = contentView.findViewById(R.id.btn_dialog_horizontal_right);
		mHoriSplitLine = contentView.findViewById(R.id.v_horizontal_split_line);

		mBtnClose.setOnClickListener(this);
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);

		mDialogTitle = contentView.findViewById(R.id.tv_dialog_title);
		mDialogMsg = contentView.findViewById(R.id.tv_dialog_msg);
		setContentView(contentView);
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnClose) {
			// Close only dismisses; it calls no listener.
			dismiss();
		} else if (v == mLeftButton) {
			if (mOnDialogTwoHorizontalBtnsClickListener != null) {
				mOnDialogTwoHorizontalBtnsClickListener.onLeftBtnClick();
			}
			if (mOnDialogOneButtonClickListener != null) {
				mOnDialogOneButtonClickListener.onButtonClick();
			}
			dismiss();
		} else if (v == mRightButton) {
			if (mOnDialogTwoHorizontalBtnsClickListener != null) {
				mOnDialogTwoHorizontalBtnsClickListener.onRightBtnClick();
			}
			// The right listener runs before the dismiss, so it can still use the dialog's views.
			if (isCloseDialogWhenRightBtnClick()) {
				dismiss();
			}
		}
	}

	protected boolean isCloseDialogWhenRightBtnClick() {
		return true;
	}

	/**
	 * Colors the left button and hides the right button and the split line.
	 */
	public void setDialogOneButtonTheme(@ColorRes int colorRes) {
		mLeftButton.setTextColor(ContextCompat.getColor(getContext(), colorRes));
		setButtonsNum(1);
	}

	/**
	 * setButtonsNum(2) changes no visibility, so after any one-button call the right button stays
	 * hidden.
	 */
	public void setDialogTwoButtonTheme(@ColorRes int leftColorRes, @ColorRes int rightColorRes) {
		mLeftButton.setTextColor(ContextCompat.getColor(getContext(), leftColorRes));
		mRightButton.setTextColor(ContextCompat.getColor(getContext(), rightColorRes));
		setButtonsNum(2);
	}

	/**
	 * 显示带有两个或者一个按钮
	 */
	public void showDialog(String dialogTitle, String dialogMsg, String leftBtnText, String rightBtnText) {
		// A null or empty title or message hides its view instead of leaving a blank row.
		if (!TextUtils.isEmpty(dialogTitle)) {
			mDialogTitle.setVisibility(View.VISIBLE);
			mDialogTitle.setText(dialogTitle);
		} else {
			mDialogTitle.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(dialogMsg)) {
			mDialogMsg.setVisibility(View.VISIBLE);
			mDialogMsg.setText(dialogMsg);
		} else {
			mDialogMsg.setVisibility(View.GONE);
		}
		mLeftButton.setText(leftBtnText);
		mRightButton.setText(rightBtnText);
		show();
	}

	/**
	 * Only a count of 1 changes visibility. Any other value leaves the views as they are, so this
	 * method cannot undo a hide.
	 */
	protected void setButtonsNum(int num) {
		if (num == 1) {
			mHoriSplitLine.setVisibility(View.GONE);
			mRightButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void show() {
		// The width is applied on every show, before the window is displayed.
		configDialogSize();
		super.show();
	}

	protected void configDialogSize() {
		int deviceWidth = DeviceUtils.getDeviceWidthPixelsAbs(getContext());
		// For example, a 1080 px wide device gives 972 px. The cast truncates, so a 1081 px device
		// gives 972 as well.
		int dialogWidth = (int) (deviceWidth * 0.9F);
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.width = dialogWidth;
		dialogWindow.setAttributes(p);
	}

	/**
	 * Setting one listener does not clear the other.
	 */
	public void setOnDialogTwoHorizontalBtnsClickListener(TwoButtonListener listener) {
		this.mOnDialogTwoHorizontalBtnsClickListener = listener;
		setButtonsNum(2);
	}

	public void setOnDialogOneButtonClickListener(OneButtonListener listener) {
		this.mOnDialogOneButtonClickListener = listener;
		setButtonsNum(1);
	}
}
