package jp.co.ralsanor.mypocket.tablet.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * サービス紹介画面: ログインへ進むか、サービスに申し込む（申し込んだ ID とパスワードを返す）。
 * Back cancels.
 */
public class Promotion extends RootActivity {

    /**
     * Request code that matches ServiceInfo's result in onActivityResult.
     */
    private static final int REQUEST_SERVICEINFO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion);
        if (isActionBarSet()) {
            hideActionBar();
        }
        findViewById(R.id.linearlayout_login).setOnClickListener(this);
        findViewById(R.id.linearlayout_serviceinfo).setOnClickListener(this);
        // The result defaults to canceled. Leaving the screen any other way than the two choices
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.linearlayout_login:
            // Login answers OK with an empty intent, so the caller gets no ID or password from
            // this path.
            setResult(RESULT_OK, new Intent());
            finish();
            break;
        case R.id.linearlayout_serviceinfo:
            Intent intent = new Intent(this, ServiceInfo.class);
            // ServiceInfo is started with serviceinfo_request set to true, and its result comes
            // back to onActivityResult.
            intent.putExtra("serviceinfo_request", true);
            startActivityForResult(intent, REQUEST_SERVICEINFO);
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 申し込みが済んだら、その ID とパスワードでログインへ進む
        if (requestCode == REQUEST_SERVICEINFO && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
