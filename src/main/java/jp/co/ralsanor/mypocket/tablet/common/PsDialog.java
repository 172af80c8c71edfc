/*
 * Builds a non-cancelable AlertDialog of buttons for choosing a scan size. The buttons come from
 * ScanDefines.SCAN_MEDIA_SIZES, filtered by the maximum width and height and by read type. The
 * dialog is built in the constructor, so show and isShowing work right away. Each button passes a
 * code to OnScanSizeListener and then dismisses the dialog: a size button passes its media id, MAX
 * passes 100 and the close button passes close (101). The listener must be set before any button
 * is tapped.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.scan.ScanDefines;
import jp.co.ralsanor.mypocket.tablet.R;

/**
 * 色々共通して使用するダイアログ
 * （現在は１つのみです）
 */
public class PsDialog
{
    /**
     * スキャンサイズ選択のダイアログ
     */
    public static class SelectScanSize
    {
        /** 閉じる */
        public static final int  close = 101;
        /** AlertDialog */
        AlertDialog mAlertDialog;
        /** 閉じるボタン */
        private Button mButtonClose;
        /** MAXボタン */
        private Button mButtonMax;
        /** ScanSizeListener */
        OnScanSizeListener mOnScansizeListener;
        /**
         * スキャンサイズ選択のリスナー
         */
        public interface OnScanSizeListener {
            void scanSize(int size);
        }
        /**
         * コンストラクタ
         * @param context
         */
        public SelectScanSize(Context context, int in_readtype, int maxwidth, int maxheight) {
            onCreateDialog(context, in_readtype, maxwidth, maxheight);
        }
        /**
         * リスナー設定
         * @param l リスナー
         */
        public void setOnScanSizeListener(OnScanSizeListener l) {
            mOnScansizeListener = l;
        }
        /**
         * Dialog Show
         */
        public void show()
        {
            try {
                // Any throwable from show is caught and discarded.
                mAlertDialog.show();
            } catch (Throwable e)
            {
            }
        }
        /**
         * 表示状態を返します
         * @return 表示中はtrue、非表示はfalse
         */
        public boolean isShowing()
        {
            return mAlertDialog.isShowing();
        }
        /**
         * Dialog 生成
         */
        public void onCreateDialog(Context context, int in_readtype, final int in_maxwidth, final int in_maxheight) {
            // レイアウトのインフレート
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent; the buttons built below are appended after whatever the
            // select_menu layout already holds.
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.select_menu, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT );
            // 30 px side margins and a 5 px bottom margin apply to every added button.
            lp.setMargins(30, 0, 30, 5);
            // 画像サイズごとのボタン追加
            for (int i=0; i<ScanDefines.SCAN_MEDIA_SIZES.length; i++)
            {
                // 画像サイズ チェック
                if (ScanDefines.SCAN_MEDIA_SIZES[i].mWidth <= in_maxwidth &&
                    ScanDefines.SCAN_MEDIA_SIZES[i].mHeight <= in_maxheight &&
                    (in_readtype == 0 ||
                     ScanDefines.SCAN_MEDIA_SIZES[i].mId == 0 ||
                     ScanDefines.SCAN_MEDIA_SIZES[i].mId == 1 ))
                {
                    Button btn = new Button(context);
                    btn.setText(ScanDefines.SCAN_MEDIA_SIZES[i].mDescription);
                    // The view id carries the media id, which the click handler reads back with
                    // getId as the value passed to the listener.
                    btn.setId(ScanDefines.SCAN_MEDIA_SIZES[i].mId);
                    btn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            mOnScansizeListener.scanSize(v.getId());
                            try {
                                mAlertDialog.dismiss();
                            } catch (Throwable e)
                            {
                            }
                        }
                    });
                    layout.addView(btn, lp);
                }
            }
            // Maxボタンを追加
            if (in_readtype == 0)
            {
                mButtonMax = new Button(context);
                mButtonMax.setText("MAX");
                mButtonMax.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        mOnScansizeListener.scanSize(100);
                        try {
                            mAlertDialog.dismiss();
                        } catch (Throwable e)
                        {
                        }
                    }
                });
                layout.addView(mButtonMax, lp);
            }
            // 閉じるボタンを追加（最後に追加）
            mButtonClose = new Button(context);
            mButtonClose.setText("閉じる");
            mButtonClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    mOnScansizeListener.scanSize(close);
                    try {
                        mAlertDialog.dismiss();
                    } catch (Throwable e)
                    {
                    }
                }
            });
            // The close button is always added last and reports the close constant.
            layout.addView(mButtonClose, lp);
            // ビルダー生成
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // レイアウトセット
            builder.setView(layout);
            // ビルダーからダイアログ生成
            mAlertDialog = builder.create();
            // Not cancelable, so the back key and outside taps do not close it; only the buttons
            // dismiss it.
            mAlertDialog.setCancelable(false);
        }
    }
}
