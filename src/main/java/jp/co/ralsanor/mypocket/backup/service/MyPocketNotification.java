/*
 * Posts and updates one status-bar notification under the fixed id 3312, used both for a backup
 * progress display and for the final result. showProgress builds a progress view and keeps the
 * Notification in mNotification; updateProgress edits that kept view and re-posts it, and does
 * nothing before showProgress has run or after clear has reset the field. showNotification posts a
 * result view under the same id, replacing whatever is shown. The public methods catch and log
 * Throwables rather than passing them to the caller.
 */
package jp.co.ralsanor.mypocket.backup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.Calendar;

import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.R;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;

/**
 * 通知マネージャ
 */
public class MyPocketNotification {

	/** <p>ログTAG</p>			 */
	private static final String TAG = "MyPocketNotification";

	/** <p>intent.categoryLAUNCHER</p>			 */
	private static final String CATEGORY = "android.intent.category.LAUNCHER";

	/** <p>intent.actionMAIN</p>			 */
	private static final String ACTION = "android.intent.action.MAIN";

	/** <p>インテントアクティビティ名</p>		 */
	private static final String ACTIVITY = "jp.co.ralsanor.mypocket.tablet.upload.TerminalMain";

	/** <p>インテントアクティビティ名</p>		 */
	private static final String MAIN = "jp.co.ralsanor.mypocket.tablet.home.Main";

	private static final String ACTIVITY_TABLET = "jp.co.ralsanor.mypocket.tablet.common.FragmentContainer";
	private static final int INTENT_EXTRA_TAB_INDEX = 1;

	/** <p>進捗表示ベント通知ID</p>				 */
	private static final int NOTIFICATION_ID = 3312;

	/** <p>進捗表示ベント通知物</p>				 */
	private Notification mNotification = null;

	/**
	 * The platform value selects the ticker and result texts; values other than 12290 and 12291
	 * give empty strings for both, while result is shown verbatim as the message line.
	 */
	public void showNotification(Context context, long date, int platform,
			String result) {
		try {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			String statusBar = getStatusBarString(context, platform);
			RemoteViews contentView = createNotificationView(context, date,
					platform, result);
			Notification note = createNotification(context, statusBar,
					contentView, false);

			// Posting under the shared id replaces a running progress display instead of adding a
			// second entry.
			nm.notify(NOTIFICATION_ID, note);

		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
		}
	}

	public void showProgress(Context context) {
		try {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			RemoteViews contentView = createProgressView(context);
			// The ticker is the same S07 text that the new view shows as its first message.
			Notification note = createNotification(context,
					context.getString(R.string.addressbook_S07), contentView,
					true);

			nm.notify(NOTIFICATION_ID, note);

		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
		}
	}

	public void updateProgress(Context context, int uploadPhase, int progress,
			int total) {
		// Without a kept progress notification there is nothing to edit, so calls before
		// showProgress or after clear are ignored.
		if (mNotification != null) {
			// 待機中のフェーズではプログレスを更新せず、メッセージのみ表示する
			if ((uploadPhase == CommonConstants.SYNC_PHASE_ADDRESS_NW_WAIT)
					|| (uploadPhase == CommonConstants.SYNC_PHASE_FILE_NW_WAIT)) {
				// ネットワーク接続中を表示する
				try {
					RemoteViews contentView;
					// The kept RemoteViews is changed in place and the whole notification posted
					// again; the bar and percent keep their last values.
					contentView = mNotification.contentView;
					contentView.setTextViewText(
							R.id.addressbook_textView_message,
							context.getString(R.string.addressbook_S12));

					NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

					nm.notify(NOTIFICATION_ID, mNotification);

				} catch (Throwable e) {
					DebugUtil.printStackTrace(e);
				}
				return;
			}

			try {

				// Integer arithmetic runs before the cast, so the percent is truncated: progress 3
				// of total 8 gives 300 / 8 = 37. A total of 0 throws ArithmeticException, which
				// the catch below logs, leaving the display unchanged.
				double temp = progress * 100 / total;
				int percent = (int) temp;

				DebugUtil
						.LOG.v(TAG, "progress: %d percent (%d/%d) ", percent, progress, total);

				RemoteViews contentView = mNotification.contentView;
				// The bar takes the raw counts as maximum and position, not the percent, so 3 of 8
				// fills three eighths.
				contentView.setProgressBar(R.id.addressbook_progressBar_sync,
						total, progress, false);
				contentView.setTextViewText(
						R.id.addressbook_textView_progress,
						String.format(
								context.getString(R.string.addressbook_S01),
								Integer.valueOf(percent)));

				// Restores the normal message, which a preceding wait phase may have replaced.
				contentView.setTextViewText(
						R.id.addressbook_textView_message,
						context.getString(R.string.addressbook_S07));

				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				nm.notify(NOTIFICATION_ID, mNotification);

			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			}
		}
	}

	public void clear(Context context) {
		try {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(NOTIFICATION_ID);
			// Dropping the kept notification turns later updateProgress calls into no-ops until
			// showProgress runs again.
			mNotification = null;

		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
		}
	}

	/**
	 * Ticker text for the two handled platform values, else an empty string.
	 */
	private String getStatusBarString(Context context, int platform) {
		if (platform == 12290) {
			return context.getString(R.string.addressbook_R08);

		} else if (platform == 12291) {
			return context.getString(R.string.addressbook_R09);

		} else {
			return "";
		}
	}

	/**
	 * Same selection as getStatusBarString, but for the result line inside the view.
	 */
	private String getResultString(Context context, int platform) {
		if (platform == 12290) {
			return context.getString(R.string.addressbook_R03);

		} else if (platform == 12291) {
			return context.getString(R.string.addressbook_R04);

		} else {
			return "";
		}
	}

	private RemoteViews createNotificationView(Context context, long date,
			int platform, String result) {
		RemoteViews contentView;

		// Releases before GINGERBREAD_MR1 use the older layout and later ones the variant ending
		// in 3; both are filled through the same view ids below.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			contentView = new RemoteViews(context.getPackageName(),
					jp.co.ralsanor.mypocket.tablet.lib.R.layout.addressbook_notification);

		} else {
			contentView = new RemoteViews(context.getPackageName(),
					R.layout.addressbook_notification3);
		}

		contentView.setImageViewResource(R.id.addressbook_imageView_icon,
				R.drawable.notification);

		contentView.setTextViewText(R.id.addressbook_textView_appName,
				context.getString(R.string.addressbook_simple_name));

		// date is epoch milliseconds; it becomes a Calendar in the default time zone and is
		// formatted by CommonUtils.createDateString with the R02 resource string.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		String dateString = CommonUtils.createDateString(
				context.getString(R.string.addressbook_R02), cal);
		contentView.setTextViewText(R.id.addressbook_textView_date, dateString);
		String resultString = getResultString(context, platform);
		contentView.setTextViewText(R.id.addressbook_textView_result,
				resultString);
		contentView.setTextViewText(R.id.addressbook_textView_message, result);

		return contentView;
	}

	private RemoteViews createProgressView(Context context) {
		RemoteViews contentView;

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			contentView = new RemoteViews(
					context.getPackageName(),
					jp.co.ralsanor.mypocket.tablet.lib.R.layout.addressbook_notification_progress);

		} else {
			contentView = new RemoteViews(context.getPackageName(),
					R.layout.addressbook_notification_progress3);
		}

		contentView.setImageViewResource(R.id.addressbook_imageView_icon,
				R.drawable.notification);

		contentView.setTextViewText(R.id.addressbook_textView_appName,
				context.getString(R.string.addressbook_simple_name));

		contentView.setTextViewText(R.id.addressbook_textView_message,
				context.getString(R.string.addressbook_S07));
		contentView.setTextViewText(R.id.addressbook_textView_progress, "0%");

		// Starts with maximum 0 and position 1; the first updateProgress call replaces both with
		// real counts.
		contentView.setProgressBar(R.id.addressbook_progressBar_sync, 0, 1,
				false);

		return contentView;
	}

	private Notification createNotification(Context context, String statusBar,
			RemoteViews contentView, boolean isProgress) {
		// The timestamp is the moment of posting, not the backup date shown in the view.
		Notification note = new Notification(R.drawable.status, statusBar,
				System.currentTimeMillis());
		note.contentView = contentView;

		PendingIntent contentIntent;

		// Only this path stores the notification in mNotification, so only a progress notification
		// can be updated later.
		if (isProgress) {
			Intent intent = new Intent().setPackage(context.getPackageName());

			// On HONEYCOMB and later the tap is also bound to layout_progress inside the custom
			// view; both PendingIntents use request code 0 and the same intent.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				setIntentTerminalMain(intent);

				contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
				contentView.setOnClickPendingIntent(
						R.id.layout_progress, contentIntent);

			} else {
				setIntentTerminalMain(intent);
			}

			contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

			note.contentIntent = contentIntent;

			// Ongoing and no-clear keep the entry from being dismissed while work runs;
			// only-alert-once stops each updateProgress re-post from alerting again.
			note.flags |= (Notification.FLAG_ONLY_ALERT_ONCE
					| Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);

			mNotification = note; // notification保持

		} else {
			// アクティビティ切り替え
			boolean login = SessionManager.getInstance().isLogIn();
			String packageName = context.getPackageName();
			Intent intent = new Intent(ACTION);
			intent.addCategory(CATEGORY);

			if (packageName.endsWith(".tablet")) {
				// Tablet
				if (login) {
					intent.setClassName(packageName, MAIN);
					intent.putExtra("extra_tab_index", 1);
				}
			} else {
				// Terminal
				intent.setClassName(packageName, ACTIVITY);
			}

			if (!login) {
				// ログインしていない場合は起動時画面
				intent.setClassName(packageName, MAIN);
			}

			// Exclude-from-recents keeps the task started from the notification out of the recent
			// apps list.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
			note.contentIntent = contentIntent;

			if (login) {
				// ログインしている場合はタップで通知を消去する
				note.flags |= Notification.FLAG_AUTO_CANCEL;
			}
		}

		note.number = 0; // 件数は表示しない
		return note;

	}

	/**
	 * Fills the progress tap intent: ACTION_MAIN, the MAIN activity with tab index 1 through case
	 * 2, an extra marking a tap on the progress display, and the launcher category.
	 */
	private void setIntentTerminalMain(Intent intent) {
		intent.setAction(Intent.ACTION_MAIN);

		// 起動先画面の種別(固定)
		switch (2) {
		case 1:
			intent.setClassName("jp.co.ralsanor.mypocket.tablet", ACTIVITY);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			break;
		// The switch value is fixed at 2, so this branch always runs. The class is set under the
		// package already stored on the intent by the caller.
		case 2:
			intent.setClassName(intent.getPackage(), MAIN);
			intent.putExtra("extra_tab_index", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			break;
		default:
			break;
		}

		// Added after the switch, so it is present whichever case ran.
		intent.putExtra("extra_key_backup_progress_tap", true);

		intent.addCategory(Intent.CATEGORY_LAUNCHER);
	}
}
