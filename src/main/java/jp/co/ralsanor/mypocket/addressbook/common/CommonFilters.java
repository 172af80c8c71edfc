package jp.co.ralsanor.mypocket.addressbook.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * 入力欄の文字フィルタ（アドレス帳）
 */
public class CommonFilters {

    /**
     * アドレス帳名: drops line breaks, control characters and characters MS932 cannot hold (the
     * name is sent to the server and its length checked in MS932 bytes).
     */
    public static class AddressBookNameEditInputFilter implements InputFilter {

        private final CharsetEncoder mEncoder = Charset.forName("MS932").newEncoder();

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!Character.isISOControl(c) && mEncoder.canEncode(c)) {
                    sb.append(c);
                }
            }
            // null keeps the source as it is
            return sb.length() == end - start ? null : sb.toString();
        }
    }
}
