/*
 * InputFilters for the app's text fields. CharFilter runs every inserted character through accept
 * and keeps the ones it allows. TextFilter allows characters MS932 can encode, minus controls and
 * a refused set, with newlines only for multi-line fields. AsciiFilter allows only ASCII letters,
 * digits and a given set of symbols. The public classes are those two filters with fixed
 * arguments, plus a digits-only filter.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 入力欄の文字フィルタ<br>
 * Each filter drops the characters its field can't hold; length limits are separate LengthFilters
 * and the callers check the MS932 byte length on save, so text fields keep to characters MS932 has.
 */
public class CommonFilters {

    /** 1文字ずつ判定し、許可しない文字を取り除くフィルタ */
    private static abstract class CharFilter implements InputFilter {

        /**
         * Decides for one char. Called for each char inserted, never for text already in the
         * field.
         */
        abstract boolean accept(char c);

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // Only the inserted range source[start, end) is filtered. Typing "a:b" into a folder
            // name inserts "ab". A surrogate half is tested alone, and canEncode refuses
            // surrogates, so characters outside the BMP are dropped.
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (accept(c)) {
                    sb.append(c);
                }
            }
            // null keeps the source as it is
            return sb.length() == end - start ? null : sb.toString();
        }
    }

    /** MS932で表せる文字（改行可否は指定） */
    private static class TextFilter extends CharFilter {
        /**
         * Each filter instance keeps its own encoder, used only for canEncode.
         */
        private final CharsetEncoder mEncoder = Charset.forName("MS932").newEncoder();
        private final boolean mMultiLine;
        private final String mRefused;

        TextFilter(boolean multiLine, String refused) {
            mMultiLine = multiLine;
            mRefused = refused;
        }

        @Override
        boolean accept(char c) {
            // The newline is checked first. '\n' is an ISO control and would otherwise always be
            // refused.
            if (c == '\n') {
                return mMultiLine;
            }
            // Every other control, such as tab or CR, is refused even in multi-line fields.
            return !Character.isISOControl(c) && mRefused.indexOf(c) < 0 && mEncoder.canEncode(c);
        }
    }

    /** 半角英数字と指定の記号 */
    private static class AsciiFilter extends CharFilter {
        private final String mSymbols;

        AsciiFilter(String symbols) {
            mSymbols = symbols;
        }

        @Override
        boolean accept(char c) {
            // Only ASCII ranges, so full-width digits and letters are refused.
            return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || mSymbols.indexOf(c) >= 0;
        }
    }

    /** ファイル名・フォルダ名に使えない文字 */
    private static final String NAME_REFUSED = "\\/:*?\"<>|";
    /** 半角記号（空白を除く） */
    private static final String ASCII_SYMBOLS = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

    /** ログインID */
    public static class LoginInputFilter extends AsciiFilter {
        /**
         * Letters, digits and - _ . @ + only.
         */
        public LoginInputFilter() { super("-_.@+"); }
    }

    /** パスワード */
    public static class PasswordInputFilter extends AsciiFilter {
        /**
         * All printable ASCII except the space.
         */
        public PasswordInputFilter() { super(ASCII_SYMBOLS); }
    }

    /** URL */
    public static class UrlInputFilter extends AsciiFilter {
        /**
         * Same set as passwords: printable ASCII without the space.
         */
        public UrlInputFilter() { super(ASCII_SYMBOLS); }
    }

    /** メールアドレス */
    public static class MailInputFilter extends AsciiFilter {
        /**
         * Letters, digits and these symbols. A space, quotes or brackets are dropped, so "a b@c"
         * becomes "ab@c".
         */
        public MailInputFilter() { super("!#$%&'*+-/=?^_`{|}~.@"); }
    }

    /** 数字 */
    public static class NumberInputFilter extends CharFilter {
        @Override
        boolean accept(char c) {
            // ASCII digits only. A sign or decimal point is refused.
            return c >= '0' && c <= '9';
        }
    }

    /** フォルダ名 */
    public static class FolderNameInputFilter extends TextFilter {
        /**
         * Single line, without the characters refused in file and folder names.
         */
        public FolderNameInputFilter() { super(false, NAME_REFUSED); }
    }

    /** ファイル名（新規） */
    public static class FilenameCreateInputFilter extends TextFilter {
        public FilenameCreateInputFilter() { super(false, NAME_REFUSED); }
    }

    /** ファイル名（編集） */
    public static class FilenameEditInputFilter extends TextFilter {
        public FilenameEditInputFilter() { super(false, NAME_REFUSED); }
    }

    /** コメント（新規） */
    public static class CommentCreateInputFilter extends TextFilter {
        /**
         * Multi-line, with nothing refused beyond the MS932 and control checks.
         */
        public CommentCreateInputFilter() { super(true, ""); }
    }

    /** コメント（編集） */
    public static class CommentEditInputFilter extends TextFilter {
        public CommentEditInputFilter() { super(true, ""); }
    }

    /** メモ */
    public static class MemoEditInputFilter extends TextFilter {
        public MemoEditInputFilter() { super(true, ""); }
    }

    /** タグ名 */
    public static class TagNameInputFilter extends TextFilter {
        /**
         * Single line, with nothing extra refused.
         */
        public TagNameInputFilter() { super(false, ""); }
    }

    /** 人物名 */
    public static class PersonalNameEditInputFilter extends TextFilter {
        public PersonalNameEditInputFilter() { super(false, ""); }
    }

    /** 人物グループ名 */
    public static class PersonalGroupNameEditInputFilter extends TextFilter {
        public PersonalGroupNameEditInputFilter() { super(false, ""); }
    }
}
