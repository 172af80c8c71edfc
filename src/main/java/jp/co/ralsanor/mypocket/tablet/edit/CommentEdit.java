/*
 * Lets the user edit a comment passed in the "comment" extra and returns it in a "comment" result
 * extra with RESULT_OK. Input is capped by a character-length filter plus a filter chosen by the
 * "comment_mode" extra. On submit the MS932 byte length is checked again, because a character cap
 * does not bound the encoded size.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

public class CommentEdit extends RootActivity {
	private Button mSetting;
	private EditText mComment;
	private InputFilter[] commentFilters;

	
	// ************************************
	// ACTIVITY LIFECYCLE METHOD
	// ************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.comment_edit, R.id.linearlayout_header);

		mSetting = (Button) findViewById(R.id.button_comment_edit_setting);
		mSetting.setOnClickListener(mOnClickListener);
		
		mComment = (EditText)findViewById(R.id.edittext_comment);
		// The watcher is registered before setText, so loading the initial comment also runs it
		// and sets the button's enabled state.
		mComment.addTextChangedListener(mTextWatcher);
		
		Intent intent = getIntent();
		final String comment = intent.getStringExtra("comment");
		mComment.setText(comment);
	
		// LengthFilter counts characters, not bytes. With a cap of N, N double-byte characters
		// pass here yet encode to 2N bytes, which the click handler rejects.
		InputFilter lengthFilter = new InputFilter.LengthFilter(
				CommonConstants.COMMENT_MAX_BYTES_LENGTH);
		final Boolean mode = intent.getBooleanExtra("comment_mode", false);
		if (mode) {
			commentFilters = new InputFilter[] {
					  lengthFilter, new CommonFilters.CommentCreateInputFilter()
					};
		} else {
			commentFilters = new InputFilter[] {
					  lengthFilter, new CommonFilters.CommentEditInputFilter()
					};
		}

		// Filters are installed after setText, so they act on later edits, not on the comment
		// passed in.
		mComment.setFilters(commentFilters);
	}


	// ********************************************************
	// LISTENER
	// ********************************************************
	// --------------------
	// Description       :Click Listener
	// --------------------
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			switch (view.getId()) {

			case R.id.button_comment_edit_setting:

				String comment = mComment.getText().toString();
				try {
					// A comment longer than the limit in MS932 bytes shows hint H27 and keeps the
					// screen open.
					if (comment.getBytes("MS932").length > CommonConstants.COMMENT_MAX_BYTES_LENGTH) {
						CommonUtils.hintPopup(
								CommentEdit.this,
								getString(R.string.H27));
					} else {

						// Intentにデータを詰めて返す
						Intent intent = new Intent();
						intent.putExtra("comment",
								mComment.getText().toString());
						setResult(RESULT_OK, intent);
						finish();
				
					}
				} catch (UnsupportedEncodingException e) {
					// If MS932 is unavailable, no result is set and the screen stays open.
					DebugUtil.printStackTrace(e);
				}

				break;
			}
		}
	};
	

	// ********************************************************
	// LISTENER
	// ********************************************************
	// --------------------
	// Description			:TextWatcher Listener
	// --------------------
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// The set button is enabled only while the field holds at least one character.
		public void afterTextChanged(Editable s) {

			if (mComment.getText().length() == 0) {
				mSetting.setEnabled(false);
			} else {
				mSetting.setEnabled(true);
			}
		}
	};
}
