/*
 * Builds a failure dialog that lists members by name and mail address, and holds the Member value
 * type that carries those fields. The OK button dismisses the dialog. Any dismissal calls back
 * ShareList.onFailureDialogDismiss, which finishes the calling screen.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;

public class ShareDialog {

	public static class FilureMemberDialog {

		private AlertDialog mAlertDialog;

		/**
		 * A null activity leaves mAlertDialog null, so show and dismiss then do nothing. The
		 * members list must be non-null, because the loop iterates it directly.
		 */
		public FilureMemberDialog(final ShareList activity, List<Member> members) {
			if (activity != null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.share_common_failure_dialog, null);
					
				ViewGroup layout_parent = (ViewGroup) layout
						.findViewById(R.id.linearlayout_share_common_failure_dialog);
				View layout_child = null;

				for (Member member : members) {
					// Null entries are skipped. Each other member gets its own inflated row with
					// name and mail, appended in list order.
					if (member != null) {
						layout_child = inflater.inflate(
								R.layout.share_common_failure_dialog_listitem, null);
						
						TextView textView_name = (TextView) layout_child
								.findViewById(R.id.textview_share_common_failure_dialog_membername);
						textView_name.setText(member.getName());
						TextView textView_mail = (TextView) layout_child
								.findViewById(R.id.textview_share_common_failure_dialog_membermail);
						textView_mail.setText(member.getMail());
						
						layout_parent.addView(layout_child);
					}
				}
				
				

				View buttonOK = layout.findViewById(R.id.button_ok);
				buttonOK.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Dismissing here also fires the dismiss listener set below, so pressing
						// OK finishes the activity.
						FilureMemberDialog.this.dismiss();
					}
				});

				// AlertDialogの生成
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The dialog is created first and the custom layout is set afterwards. The builder
				// gets no title or buttons, so the layout's OK button is the only button shown.
				this.mAlertDialog = builder.create();
				this.mAlertDialog.setView(layout);
				this.mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						activity.onFailureDialogDismiss();
					}
				});
			}
		}

		public void show() {
			if (this.mAlertDialog != null) {
				this.mAlertDialog.show();
			}
		}

		public void dismiss() {
			if (this.mAlertDialog != null) {
				this.mAlertDialog.dismiss();
			}
		}
	}

	/**
	 * メンバー(グループ共有依頼時に使うユーザ)。
	 * 
	 */
	public static class Member {

		/**
		 * メンバーID。
		 */
		private String mId;
		/**
		 * メンバー名。
		 */
		private String mName;
		/**
		 * メールアドレス。
		 */
		private String mMail;

		/**
		 * コンストラクタ。
		 * 
		 * @param name
		 * @param mail
		 */
		public Member(String name, String mail) {
			// A member built from name and mail alone has a null id.
			this(null, name, mail);
		}

		/**
		 * コンストラクタ。
		 * 
		 * @param id
		 * @param name
		 * @param mail
		 */
		public Member(String id, String name, String mail) {
			this.mId = id;
			this.mName = name;
			this.mMail = mail;
		}

		/**
		 * メンバー名を返す。
		 * 
		 * @return メンバー名
		 */
		public String getName() {
			return this.mName;
		}

		/**
		 * メールアドレスを返す。
		 * 
		 * @return メールアドレス
		 */
		public String getMail() {
			return this.mMail;
		}

		/**
		 * メンバーIDを返す。
		 * 
		 * @return メンバーID
		 */
		public String getId() {
			return this.mId;
		}
	}
}
