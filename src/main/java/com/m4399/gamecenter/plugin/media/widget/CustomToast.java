/*
 * Shows text messages one at a time in a non-touchable overlay window, each for about 1.5 seconds,
 * drawn from a static queue that holds up to 120 entries. makeText queues a message, and show
 * starts a background worker that takes messages in order and posts show and hide requests to a
 * handler on the main looper, which adds, updates and removes the single view. The overlay is
 * removed once the queue is drained. If more than 100 messages are still waiting after one is
 * shown, the backlog is dropped and a fixed notice appears instead. The queue and the singleton
 * are shared by all callers.
 */
package com.m4399.gamecenter.plugin.media.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.m4399.framework.BaseApplication;
import com.m4399.gamecenter.plugin.media.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CustomToast {

	private static CustomToast instance;//单例

	private View toastView;// 需要例化一个View,来控制显示的View的矩形

	/**
	 * When the worker takes a message equal to this string, it cancels and stops instead of
	 * displaying it.
	 */
	private static final String QUIT = "@bian_#feng_$market_%toast_&quit_*flag";

	private TextView messageView;

	private WindowManager windowManager;

	private WindowManager.LayoutParams layoutParams;

	/**
	 * Bounded at 120 entries; put in makeText blocks the caller while the queue is full.
	 */
	private static BlockingQueue<String> messageQueue = new ArrayBlockingQueue<String>(120);

	private static final int WHAT_MSG = 1000;// 显示
	private static final int WHAT_HIDE = 1001;// 隐藏
	private static final int WHAT_TOO_MUCH = 1002;// 频繁

	private Thread workerThread;

	/**
	 * Bound to the main Looper, so makeText may be called from any thread. Views are touched only
	 * there.
	 */
	private ToastHandler handler = new ToastHandler(this);

	private CustomToast(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		layoutParams.windowAnimations = android.R.style.Animation_Toast;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		layoutParams.alpha = 1.0f;
		layoutParams.verticalMargin = 0.82f;
		// 不接收点击事件与焦点，并保持屏幕常亮
		layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	}

	/**
	 * Inflates only when no view exists, so repeated calls keep the current view. removeView
	 * clears it, so the next call inflates a fresh one.
	 */
	private void initView(Context c) {
		if (toastView == null) {
			toastView = LayoutInflater.from(c).inflate(R.layout.m4399_view_toast, null);
			messageView = toastView.findViewById(R.id.message);
		}
	}

	private synchronized void startWorker() {
		// At most one worker runs. A new one is started only after the previous one has found the
		// queue empty.
		if (workerThread == null || !workerThread.isAlive()) {
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					processQueue();
				}
			});
			workerThread.start();
		}
	}

	/**
	 * Each pass takes one message, posts it for display, sleeps 1500 ms, and posts a hide only if
	 * nothing else is queued. Back-to-back messages therefore swap the text without removing the
	 * window: three queued messages take about 4.5 s and end with a single hide.
	 */
	private void processQueue() {
		try {
			while (hasMessages()) {
				String msg = messageQueue.take();
				if (QUIT.equals(msg)) {
					cancel();
					break;
				}
				Message message = handler.obtainMessage();
				if (message == null) {
					message = new Message();
				}
				message.what = WHAT_MSG;
				message.obj = msg;
				handler.sendMessage(message);
				Thread.sleep(1500);
				if (messageQueue.size() == 0) {
					handler.sendEmptyMessage(WHAT_HIDE);
				}
				// With more than 100 still waiting (101 or more), every queued message is dropped,
				// the notice shows for another 1500 ms, and then it is hidden.
				if (messageQueue.size() > 100) {
					messageQueue.clear();
					handler.sendEmptyMessage(WHAT_TOO_MUCH);
					Thread.sleep(1500);
					handler.sendEmptyMessage(WHAT_HIDE);
				}
			}
		} catch (Exception e) {
			// Any failure, including an interrupted sleep or take, hides the view, and the worker
			// then ends.
			e.printStackTrace();
			handler.sendEmptyMessage(WHAT_HIDE);
		}
	}

	/**
	 * Checked under the lock of startWorker, so a message queued after the last check starts a new
	 * worker.
	 */
	private synchronized boolean hasMessages() {
		if (messageQueue.size() > 0) {
			return true;
		}
		workerThread = null;
		return false;
	}

	/**
	 * Holds the toast through a weak reference; messages that arrive after the toast is gone are
	 * ignored.
	 */
	private static class ToastHandler extends Handler {
		private WeakReference<CustomToast> toastRef;

		public ToastHandler(CustomToast toast) {
			super(Looper.getMainLooper());
			this.toastRef = new WeakReference<CustomToast>(toast);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case WHAT_MSG:
					// obj is the string the worker took from the queue. ArrayBlockingQueue rejects
					// nulls, so obj is never null.
					String msg = message.obj.toString();
					if (!TextUtils.isEmpty(msg) && toastRef.get() != null) {
						toastRef.get().showView(msg);
					}
					break;
				case WHAT_HIDE:
					if (toastRef.get() != null) {
						toastRef.get().removeView();
					}
					break;
				case WHAT_TOO_MUCH:
					if (toastRef.get() != null) {
						toastRef.get().showView("消息数量超出限制~");
					}
					break;
			}
		}
	}

	/**
	 * Only starts the worker if none is running; the messages must already have been queued by
	 * makeText.
	 */
	public void show() {
		startWorker();
	}

	/**
	 * Removes the overlay and drops every queued message; any exception is only logged.
	 */
	public void cancel() {
		try {
			removeView();
			messageQueue.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示
	 * 
	 * @param message
	 */
	private void showView(String message) {
		// A hide handled after makeText has dropped the view, so it is inflated again here.
		initView(BaseApplication.getApplication());
		if (toastView != null) {
			try {
				// Html.fromHtml interprets markup in the message, so tags such as bold show as
				// formatting instead of literal text.
				messageView.setText(Html.fromHtml(message));
				/* 如果之前没被addView,则本View的parent为null,需要addView */
				if (toastView.getParent() == null) {
					windowManager.addView(toastView, layoutParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除View
	 */
	private void removeView() {
		try {
			if (windowManager != null && toastView != null && toastView.getParent() != null) {/* 如果之前被加载显示出来了,则本View的parent不为null
																								 * ,需要removeView */
				windowManager.removeView(toastView);
				// The view is dropped after removal, so the next makeText or show inflates a fresh
				// one through initView.
				toastView = null;
				messageView = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The singleton is built from the application context, so the context passed here is used only
	 * to inflate the view.
	 */
	public static CustomToast makeText(Context context, String message) {
		if (instance == null) {
			instance = new CustomToast(BaseApplication.getApplication());
		}
		instance.initView(context);
		try {
			messageQueue.put(message);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return instance;
	}

	public static CustomToast makeText(Context context, int res) {
		// Resolves the string resource with the given context, then queues it like the String
		// overload.
		return CustomToast.makeText(context, context.getString(res));
	}

}
