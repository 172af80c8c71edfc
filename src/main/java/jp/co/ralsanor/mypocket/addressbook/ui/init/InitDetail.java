package jp.co.ralsanor.mypocket.addressbook.ui.init;

import android.os.Bundle;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * アドレス帳設定の説明画面: opened from the link on InitStartSetting, it explains "create" and
 * "match" (texts addressbook_init_detail_1..4 in its layout).
 */
public class InitDetail extends RootActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressbook_init_detail, R.id.addressbook_FrameLayout01);
	}
}
