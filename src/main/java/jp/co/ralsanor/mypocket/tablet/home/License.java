/*
 * Shows a license agreement screen. It reads two asset text files into text views and offers OK
 * and NG buttons. OK stores the license_version extra from the launching intent in the default
 * SharedPreferences and returns RESULT_OK with that same intent. NG or the Back key returns
 * RESULT_CANCELED. Every path ends with finish, so the caller always receives a result.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

public class License extends RootActivity {

    // ------------------------------------------------------------------------
    // Life Cycle
    // ------------------------------------------------------------------------
    // ########################################################################
    /**
     * 使用許諾画面を生成し、使用許諾文を表示する
     *
     * @param savedInstanceState    The saved instance state
     */
    // ########################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license, R.id.linearlayout_header);

        TextView licenseAttentionText = (TextView) findViewById(R.id.textview_license_attention);
        // getText returns an empty string when an asset cannot be read, so a missing file leaves
        // the view blank instead of stopping the screen.
        licenseAttentionText.setText(getText("license_attention.txt"));

        TextView licenseText2 = (TextView) findViewById(R.id.textview_license);
        licenseText2.setText(getText("license.txt"));

        Button buttonOk = (Button) findViewById(R.id.button_license_ok);
        buttonOk.setOnClickListener(mOnClickListener);

        Button buttonNg = (Button) findViewById(R.id.button_license_ng);
        // Both buttons share one listener, which tells them apart by view id.
        buttonNg.setOnClickListener(mOnClickListener);
    }

    // ########################################################################
    /**
     * Called to process key events.
     *
     * @param    event The key event.
     * @return    戻るキーの場合はキャンセル扱いで使用許諾画面を閉じ、true
     */
    // ########################################################################
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is intercepted. Other keys and actions go to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK :
                // Back counts as declining, giving the same result as the NG button, so the caller
                // cannot tell the two apart.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            default:
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // ------------------------------------------------------------------------
    // EventListener (Buttons, Spinner)
    // ------------------------------------------------------------------------
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String version = "";
            switch (v.getId()) {

            case R.id.button_license_ok:
                // 同意

                Intent intent = getIntent();
                // The version to record comes from the launching intent, so the caller decides
                // which version is being accepted.
                version = intent.getStringExtra("license_version");

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(License.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("license_version", version);
                // commit writes synchronously, so the stored version is already saved when the
                // caller handles the result.
                editor.commit();

                // The launching intent itself is returned as the result data, so the caller gets
                // its own extras back, license_version included.
                setResult(RESULT_OK, intent);
                break;

            case R.id.button_license_ng:
                // cancel
                setResult(RESULT_CANCELED);
                break;
            }

            // Runs after both cases, so the screen closes once a result has been set.
            finish();
        }
    };

    // ########################################################################
    /**
     * 使用許諾ファイル取得
     *
     * @param    file ファイル名
     * @return    使用許諾
     */
    // ########################################################################
    private String getText(String file) {

        BufferedReader br = null;
        InputStream in = null;

        StringBuffer sb = new StringBuffer();
        String str;

        try {

            in = getAssets().open(file);
            // Text is decoded with the platform default charset, and the reader buffer is sized to
            // the stream's available() estimate.
            br = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()), in.available());
            for (;;) {

                // readLine strips line terminators, so each line gets "\n" added back. For
                // example, "a\r\nb" becomes "a\nb\n", and any non-empty text ends with a newline.
                str = br.readLine();
                if (str == null) {

                    break;
                }

                sb.append(str);
                sb.append("\n");
            }
        } catch (IOException e) {

            DebugUtil.LOG.e(this.getClass().getName(), "Read failed", e);

            // On a read error the partial text is discarded and an empty string is returned. The
            // finally block still runs before the return.
            return "";
        } finally {
            try {
                // Closing br also closes the wrapped stream. The separate close of in covers the
                // case where open succeeded but the reader was never built.
                if (br != null) {
                    br.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // A close failure is only logged, and the text already read is still returned.
                DebugUtil.LOG.w(this.getClass().getName(), "File close error", e);
            }
        }

        return sb.toString();
    }

}
