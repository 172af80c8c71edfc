/*
 * Singleton that shows one status-bar notification under a fixed ID, either an ongoing
 * download-progress view or a finished result. showProgress keeps the Notification it built in
 * mNotification so that updateProgress can rewrite the percent text and post it again under the
 * same ID. clear cancels the notification and drops that reference. Below API 9 the custom layouts
 * copy a text color that updateTextColor reads from a standard notification. Every public step
 * logs and swallows its own exceptions.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.tablet.R;

class MyPocketNotification {

	// デバッグ
	private static final String TAG = "MyPocketNotification";

	// 通知ID.
	private static final int NOTIFICATION_ID = 44528;

	// ダウンロード確認したときに表示するクラス.
	private static final String DOWNLOAD_LIST_ACTIVITY = "jp.co.ralsanor.mypocket.tablet.list.DownloadFileList";
	/**
	 * Value placed in the "extra_tab_index" extra when a finished download opens the home screen.
	 */
	private static final int INTENT_EXTRA_TAB_INDEX = 1;

	// 変色対象の Text 文字列.
	private static final String COLOR_TARGET_TEXT = "color_target_text";

	// シングルトンインスタンス.
	private static MyPocketNotification mInstance = new MyPocketNotification();

	// 通知領域の字色.
	private Integer mNotificationTextColor = null;

	// 進捗表示用の Notification参照.
	private Notification mNotification = null;

	static MyPocketNotification getInstance() {
		return mInstance;
	}

	/**
	 * The result flag picks both the texts and whether tapping opens the download list, which
	 * happens only on success.
	 */
	void showNotification(Context context, boolean result) {

		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = createNotification(
					context,
					getResultString(context, result),
					createNotificationView(context, getResultMessage(context, result)),
					false,
					result);
			nm.notify(NOTIFICATION_ID, notification);
		} catch (Throwable th) {
			DebugUtil.printStackTrace(th);
		}
	}

	/**
	 * The notification is built as ongoing and not clearable, and is recorded in mNotification.
	 */
	void showProgress(Context context) {

		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = createNotification(
					context,
					context.getString(R.string.N02),
					createProgressView(context),
					true,
					false);
			nm.notify(NOTIFICATION_ID, notification);
		} catch (Throwable th) {
			DebugUtil.printStackTrace(th);
		}
	}

	/**
	 * Changes only the progress text in the stored view and posts the same Notification again;
	 * String.format fills the S01 resource with the percent value.
	 */
	void updateProgress(Context context, int percent) {

		if (mNotification != null) {
			try {
				DebugUtil.LOG.v(TAG, "progress: %d percent", percent);
				RemoteViews contentView = mNotification.contentView;
				String szPercent = String.format(context.getString(R.string.S01), percent);
				contentView.setTextViewText(R.id.textView_progress, szPercent);
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(NOTIFICATION_ID, mNotification);
			} catch (Throwable th) {
				DebugUtil.printStackTrace(th);
			}
		}
	}

	void clear(Context context) {

		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(NOTIFICATION_ID);
			mNotification = null;
		} catch (Throwable th) {
			DebugUtil.printStackTrace(th);
		}
	}

	private String getResultString(Context context, boolean success) {

		return success ? context.getString(R.string.N03) : context.getString(R.string.N04);
	}

	private String getResultMessage(Context context, boolean success) {

		return success ? context.getString(R.string.N06) : context.getString(R.string.N07);
	}

	private RemoteViews createNotificationView(Context context, String szMessage) {

		RemoteViews contentView;
		// Layouts used below API 9 get the captured color on the app-name and message views; newer
		// versions use the notification3 layout unchanged.
		if (Build.VERSION.SDK_INT < 9) {
			contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
			if (mNotificationTextColor != null) {
				contentView.setTextColor(R.id.textView_appName, mNotificationTextColor);
				contentView.setTextColor(R.id.textView_message, mNotificationTextColor);
			}
		} else {
			contentView = new RemoteViews(context.getPackageName(), R.layout.notification3);
		}

		contentView.setImageViewResource(R.id.imageView_icon, R.drawable.notification);
		contentView.setTextViewText(R.id.textView_appName, context.getString(R.string.F00));
		contentView.setTextViewText(R.id.textView_message, szMessage);

		return contentView;
	}

	private RemoteViews createProgressView(Context context) {

		RemoteViews contentView;
		if (Build.VERSION.SDK_INT < 9) {
			contentView = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
			if (mNotificationTextColor != null) {
				contentView.setTextColor(R.id.textView_appName, mNotificationTextColor);
				contentView.setTextColor(R.id.textView_hyphen, mNotificationTextColor);
				contentView.setTextColor(R.id.textView_progress, mNotificationTextColor);
				contentView.setTextColor(R.id.textView_message, mNotificationTextColor);
			}
		} else {
			contentView = new RemoteViews(context.getPackageName(), R.layout.notification_progress3);
		}

		contentView.setImageViewResource(R.id.imageView_icon1, R.drawable.notification);
		contentView.setImageViewResource(R.id.imageView_icon2, R.drawable.notification_download);
		contentView.setTextViewText(R.id.textView_appName, context.getString(R.string.F00));
		// Starts at "0%" until the first updateProgress call.
		contentView.setTextViewText(R.id.textView_progress, "0%");
		contentView.setTextViewText(R.id.textView_message, context.getString(R.string.N05));

		// From API 11 tapping the progress area sends the cancel broadcast. Older versions get it
		// as the whole notification's contentIntent in createNotification.
		if (Build.VERSION.SDK_INT >= 11) {
			Intent intent = new Intent();
			intent.setAction(MyPocketService.BC_DOWNLOAD_CALCEL);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
			contentView.setOnClickPendingIntent(R.id.layout_progress, pi);
		}

		return contentView;
	}

	/**
	 * noClear builds the progress form and stores it in mNotification. Otherwise it builds an
	 * auto-cancelling result form whose tap opens the download list only when downloadTap is true;
	 * any other tap uses an empty intent.
	 */
	private Notification createNotification(Context context, String szStatus,
			RemoteViews contentView, boolean noClear, boolean downloadTap) {

		Notification notification = new Notification(R.drawable.status, szStatus, System.currentTimeMillis());
		notification.contentView = contentView;

		// コンテントビューTap時処理.
		if (noClear) {
			// 進捗表示時処理.

			// no_clear時は、解除不可で抽出ステータスを追加.
			Intent intent = new Intent();
			PendingIntent pi;
			// From API 11 the cancel broadcast is already attached to the progress view, so the
			// contentIntent here carries an intent with no action.
			if (Build.VERSION.SDK_INT < 11) {
				intent.setAction(MyPocketService.BC_DOWNLOAD_CALCEL);
				pi = PendingIntent.getBroadcast(context, 0, intent, 0);
			} else {
				pi = PendingIntent.getBroadcast(context, 0, intent, 0); // ダミーインテント.
			}

			notification.contentIntent = pi;
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			mNotification = notification;

		} else {
			// 進捗表示中以外の時.

			// Intent.
			Intent intent = new Intent();

			// From API 11 the same download-list intent is also bound to the layout_progress view
			// inside the result layout.
			if ((Build.VERSION.SDK_INT >= 11) && downloadTap) {
				// Android3.x 以上でのダウンロード完了.
				setIntentDownloadList(intent); // => コンテントビューTapにもインテント設定.
				PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
				contentView.setOnClickPendingIntent(R.id.layout_progress, pi);

			} else if (downloadTap) {
				// Android3.x 未満でのダウンロード完了.
				setIntentDownloadList(intent);
			}

			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
			notification.contentIntent = pi;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		notification.number = 0;
		return notification;
	}

	/**
	 * With mode fixed at 2, the intent opens the home Main activity in package
	 * jp.co.ralsanor.mypocket.tablet with the tab index extra and the flags set here. The
	 * download_list action and the launcher category are added in every case.
	 */
	private void setIntentDownloadList(Intent intent) {

		intent.setAction("jp.co.ralsanor.mypocket.tablet.download_list");

		// インテントメソッド.
		final int mode = 2;
		switch (mode) {
		case 1:
			intent.setClassName("jp.co.ralsanor.mypocket.tablet",
					DOWNLOAD_LIST_ACTIVITY);
			intent.setFlags(343932928);
			break;
		case 2:
			intent.setClassName("jp.co.ralsanor.mypocket.tablet",
					"jp.co.ralsanor.mypocket.tablet.home.Main");
			intent.putExtra("extra_tab_index", INTENT_EXTRA_TAB_INDEX);
			intent.setFlags(50331648);
			break;
		default:
			break;
		}

		intent.addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * Depth-first search for the TextView showing COLOR_TARGET_TEXT that stores its default color.
	 * The first nested ViewGroup is searched and then the method returns, so later siblings at
	 * that level are not checked.
	 */
	private void updateNotificationColor(Context context, ViewGroup group) {

		final int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			if (group.getChildAt(i) instanceof TextView) {
				final TextView text = (TextView) group.getChildAt(i);
				final String szText = text.getText().toString();

				if (COLOR_TARGET_TEXT.equals(szText)) {
					mNotificationTextColor = text.getTextColors().getDefaultColor();
					return;
				}

			} else if (group.getChildAt(i) instanceof ViewGroup) {
				updateNotificationColor(context, (ViewGroup) group.getChildAt(i));
				return;
			}
		}
	}

	// 通知領域の字色を取得.
	void updateTextColor(Context context) {

		// Runs only below API 9 and only until a color is captured. A failure leaves the field
		// null, so a later call tries again.
		if ((mNotificationTextColor == null) && (Build.VERSION.SDK_INT < 9)) {

			try {
				// 変色対象の Text を生成.
				Notification ntf = new Notification();
				ntf.setLatestEventInfo(context, COLOR_TARGET_TEXT, "Utest", null);

				// 適当な ViewGroup を作る.
				final LinearLayout group = new LinearLayout(context);
				// The standard layout is inflated into a throwaway LinearLayout only so that its
				// TextViews can be read.
				ViewGroup view = (ViewGroup) ntf.contentView.apply(context, group);

				// コンテントを参照.
				updateNotificationColor(context, view);

				// ViewGroup を解放.
				group.removeAllViews();

			} catch (Exception e) {
				DebugUtil.printStackTrace(e);
				mNotificationTextColor = null;
			}

			//デバッグ用.
			DebugUtil.LOG.d(TAG, "updateTextColor(): mNotificationTextColor=%s", mNotificationTextColor);
		}
	}
}
