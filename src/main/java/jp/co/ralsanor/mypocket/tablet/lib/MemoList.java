/*
 * Result holding a list of Memo entries for a year, month and day, plus optional raw byte data.
 * Package code fills it through setEntry or addMemo, which both append, and through text setters
 * that parse numbers; public getters read it back. Memo is one row of the list, with title,
 * content, ids, a date string, a count and a file modified time.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MemoList extends Result {

    /**
     * getMemoList hands out this live list, so changes made by callers show here; entries keep
     * insertion order and duplicates are kept.
     */
    private List<Memo> mMemoList = new ArrayList<Memo>();
    private int mDay = -1;
    private int mMonth = -1;
    private int mYear = -1;

    /**
     * Null until setByteData is called; stored and returned by reference with no copy.
     */
    private byte[] mByteData = null;

    MemoList() {
    }

    void setByteData(byte[] byteData) {
        mByteData = byteData;
    }

    byte[] getByteData() {
        return mByteData;
    }

    /**
     * Same effect as addMemo: it appends and never replaces earlier entries.
     */
    void setEntry(Memo entry) {
        mMemoList.add(entry);
    }

    /**
     * Null or non-numeric text stores -1, so -1 also stands for "not set".
     */
    void setDay(String day) {
        try {
            mDay = Integer.parseInt(day);
        } catch (NumberFormatException ex) {
            mDay = -1;
        }
    }

    void setMonth(String month) {
        try {
            mMonth = Integer.parseInt(month);
        } catch (NumberFormatException ex) {
            mMonth = -1;
        }
    }

    void setYear(String year) {
        try {
            mYear = Integer.parseInt(year);
        } catch (NumberFormatException ex) {
            mYear = -1;
        }
    }

    void addMemo(Memo memo) {
        mMemoList.add(memo);
    }

    public List<Memo> getMemoList() {
        return mMemoList;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    /**
     * One memo row; its setters are package-private, so only this package can fill it.
     */
    public static class Memo {

        private String mTitle = "";
        private String mFileId = "";
        private int mDay = -1;
        private int mMonth = -1;
        private int mYear = -1;
        private String mContent = "";
        private String mMemoId = "";
        private String mDateString = "";
        /**
         * -1 when unset, or when setCount gets text that is not an int, such as "" or "12.5".
         */
        private int mCount = -1;

        private Date mFileModified = null;

        Memo() {
        }

        void setFileModified(String fileModified) {
            // Parsed with the yyyy-MM-dd'T'HH:mm pattern through Util.getDate; stays null until
            // this is called.
            mFileModified = Util.getDate(fileModified, "yyyy-MM-dd'T'HH:mm");
        }

        public Date getFileModified() {
            return mFileModified;
        }

        void setTitle(String title) {
            mTitle = title;
        }

        /**
         * Kept verbatim and never checked against the parsed year, month and day fields.
         */
        void setDateString(String dateString) {
            mDateString = dateString;
        }

        void setFileId(String fileId) {
            mFileId = fileId;
        }

        void setDay(String day) {
            try {
                mDay = Integer.parseInt(day);
            } catch (NumberFormatException ex) {
                mDay = -1;
            }
        }

        void setMonth(String month) {
            try {
                mMonth = Integer.parseInt(month);
            } catch (NumberFormatException ex) {
                mMonth = -1;
            }
        }

        void setYear(String year) {
            try {
                mYear = Integer.parseInt(year);
            } catch (NumberFormatException ex) {
                mYear = -1;
            }
        }

        void setContent(String content) {
            mContent = content;
        }

        void setMemoId(String memoId) {
            mMemoId = memoId;
        }

        /**
         * Integer.parseInt accepts a leading sign, so "-3" is stored as -3 and cannot be told
         * apart from a failed parse by the -1 value alone.
         */
        void setCount(String count) {
            try {
                mCount = Integer.parseInt(count);
            } catch (NumberFormatException ex) {
                mCount = -1;
            }
        }

        public String getTitle() {
            return mTitle;
        }

        public String getMemoId() {
            return mMemoId;
        }

        public String getContent() {
            return mContent;
        }

        public String getDateString() {
            return mDateString;
        }

        public int getYear() {
            return mYear;
        }

        public int getMonth() {
            return mMonth;
        }

        public int getDay() {
            return mDay;
        }

        public String getFileId() {
            return mFileId;
        }

        public int getCount() {
            return mCount;
        }
    }
}
