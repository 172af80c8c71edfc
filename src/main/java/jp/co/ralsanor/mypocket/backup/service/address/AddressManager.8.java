package jp.co.ralsanor.mypocket.backup.service.address;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import java.util.HashMap;
import java.util.Map;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Reads the device contacts and keeps a local database that links each contact to a server-side
 * address ID.
 */
public class AddressManager {

    // リンク情報テーブルから ID のみを取得するための射影
    final String[] ADDR_IDS = {"_id"};

    /**
     * 現在の連絡先の一覧を作成します。
     * 
     * @param context
     *            {@link Context} のインスタンス
     * @param l
     *            {@link AddressListener} のインスタンス
     * @return 連絡先を示す Map {@link String} の対象は、ID。 {@link String[]} の対象は、[ID, Lookup Key,
     *         Version, Display Name] である。失敗時は null。<br>
     */
    @SuppressWarnings("boxing")
    private Map<String, String[]> createContactsList(Context context, AddressListener l) {
        Cursor cur = null;
        Cursor data = null;
        // The projection order is ID, lookup key, display name. The display name goes to tmp[3]
        // because slot 2 holds the summed version.
        final String[] FLD_ADDS = new String[] {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME
        };
        final String FLD_VERSION = ContactsContract.RawContacts.VERSION;
        final String[] FLD_VERSIONS = new String[] {
            FLD_VERSION
        };
        ContentResolver resolver = context.getContentResolver();
        int i = 0;
        Map<String, String[]> map = new HashMap<String, String[]>();
        String[] tmp = null;
        String value = null;
        boolean isSuccess = true;
        try {

            // Contacts are read in _ID order. If the query returns no cursor, moveToNext throws,
            // and the method returns null.
            cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, FLD_ADDS, null, null, ContactsContract.Contacts._ID);
            while (cur.moveToNext() && (l == null || !l.isCancel())) {
                // The array is reused for contacts that were not added and is replaced only after
                // the previous one went into the map, so no two map entries share an array.
                if (tmp == null) {
                    tmp = new String[4];
                }

                tmp[0] = null;
                tmp[1] = null;
                tmp[2] = null;
                tmp[3] = null;
                // ID
                if ((i = cur.getColumnIndex(FLD_ADDS[0])) > -1) {
                    value = cur.getString(i);
                    tmp[0] = value;
                }

                // lookup key
                if ((i = cur.getColumnIndex(FLD_ADDS[1])) > -1) {
                    value = cur.getString(i);
                    tmp[1] = value;
                }

                // display name
                if ((i = cur.getColumnIndex(FLD_ADDS[2])) > -1) {
                    value = cur.getString(i);
                    tmp[3] = value;
                }

                // version (sum of the raw contacts' versions)
                if (tmp[0] != null) {

                    try {

                        // The version is the sum of VERSION over all raw contacts of this contact.
                        // For example, raw versions 3 and 5 give "8", so a change in any linked
                        // raw contact changes the sum.
                        data = resolver.query(ContactsContract.RawContacts.CONTENT_URI, FLD_VERSIONS,
                                ContactsContract.RawContacts.CONTACT_ID + "=" + tmp[0], null, null);
                        DebugUtil.LOG.d("AddressManager", "createContactsList: %s=%s", ContactsContract.RawContacts.CONTACT_ID, tmp[0]);
                        int version = 0;
                        boolean flgExist = false;
                        while (data.moveToNext() && (l == null || !l.isCancel())) {
                            if ((i = data.getColumnIndex(FLD_VERSION)) > -1) {
                                DebugUtil.LOG.d("AddressManager", "createContactsList: ColumnIndex[VERSION]=%d", i);
                                version += data.getInt(i);
                                flgExist = true;
                            }
                        }

                        // A contact with no raw contact rows gets no version and is therefore left
                        // out of the map.
                        if (flgExist) {
                            tmp[2] = String.valueOf(version);
                            DebugUtil.LOG.d("AddressManager", "createContactsList: VERSION=%s", tmp[2]);
                        }

                    } catch (Throwable e) {

                        DebugUtil.printStackTrace(e);
                        // A failed version query marks the whole list as failed. The loop stops
                        // after this contact and the method returns null.
                        isSuccess = false;

                    } finally {

                        if (data != null) {
                            data.close();
                            data = null;
                        }
                    }
                }

                // Cancelling stops before the current contact is added and returns the contacts
                // collected so far, not null. Its version may be only partly summed.
                if (l != null && l.isCancel()) {
                    break;
                }

                DebugUtil.LOG.d("AddressManager", "createContactsList: (%s, %s, %s, %s)", tmp[0], tmp[1], tmp[2], tmp[3]);
                // The display name is not required. ID, lookup key and version must all be
                // present.
                if (tmp[0] != null && tmp[1] != null && tmp[2] != null) {

                    DebugUtil.LOG.d("AddressManager", "-> add: (%s, %s, %s, %s)", tmp[0], tmp[1], tmp[2], tmp[3]);
                    map.put(tmp[0], tmp);
                    tmp = null;
                }

                // This is checked after the put, but the result is null anyway once isSuccess is
                // false.
                if (!isSuccess) {
                    break;
                }
            }

        } catch (Throwable e) {

            DebugUtil.printStackTrace(e);
            isSuccess = false;

        } finally {

            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return isSuccess ? map : null;
    }

    /**
     * アドレス帳の情報を保有するための DB 機能クラス。
     */
    public class AddrInfoDatabase {

        // アドレスデータベースにアクセスするためのヘルパー
        private AddrInfoDatabaseHelper mSqlHelper;

        // アドレスデータベースへのアクセス
        private SQLiteDatabase mSqlDB;

        /**
         * アドレスデータベース機能を生成し、取得します。このコンストラクタを使用した後は {@link #close()} によって
         * 開放する必要が発生するので留意してください。
         * 
         * @param context
         *            {@link Context} のインスタンス
         */
        public AddrInfoDatabase(Context context) {

            // Raising the version from 1 runs onUpgrade, which drops both tables and their data.
            mSqlHelper = new AddrInfoDatabaseHelper(context, "addr_info.db", null, 1);
            // The database is opened writable here and stays open until close() is called.
            mSqlDB = mSqlHelper.getWritableDatabase();
        }

        /**
         * 更新対象となっているアドレス帳のIDを取得します。
         * 
         * @return アドレス帳のID (未登録の場合は空文字列)
         */
        public String getAddressId() {

            return getAddressBookId();
        }

        /**
         * アドレスIDをデータベースに記録します。<br>
         * 既に登録があれば更新処理が行われます。 無ければ新規の追加処理が行われます。<br>
         * 新規に追加した場合や ID が変わった場合は、リンク情報をすべて削除します。
         * 
         * @param addressId
         *            対象となるアドレスのID
         * @param isShift
         *            シフト処理を行う場合は true
         */
        public void setAddressId(String addressId, boolean isShift) {

            ContentValues v = new ContentValues();
            v.put("address_id", addressId);
            // The flag is stored as the text "true" or "false" and read back with
            // Boolean.parseBoolean.
            v.put("changed", String.valueOf(isShift));
            String current = getAddressBookId();

            try {
                boolean isNeedDeleteLinks = false;
                // An empty ID means there was no row or the read failed. In both cases a new row
                // is inserted.
                if (current.length() > 0) {
                    // A null where clause updates every row of the table.
                    int updatedCount = mSqlDB.update("sync_addr_tbl", v, null, null);
                    // Link info is cleared only when at least one row was updated and the stored
                    // ID differs from the new one.
                    if (updatedCount > 0 && !addressId.equals(current)) {
                        isNeedDeleteLinks = true;
                    }
                } else {
                    // A first registration also starts with an empty link table.
                    long rowId = mSqlDB.insert("sync_addr_tbl", "", v);
                    if (rowId != -1) {
                        isNeedDeleteLinks = true;
                    }
                }
                if (isNeedDeleteLinks) {
                    deleteAllRows("link_info_tbl");
                }
            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
            }
        }

        /**
         * アドレス帳のシフトが必要かどうかを取得します。
         * 
         * @return アドレス帳のシフトが必要なら true
         */
        public boolean isShiftAddressBook() {

            // A shift is reported when no row exists or the query fails.
            boolean isShift = true;
            Cursor c = null;
            try {

                c = mSqlDB.query("sync_addr_tbl", null, null, null, null, null, null);
                if (c.moveToNext()) {
                    int i = c.getColumnIndex("changed");
                    // Any value other than "true" (ignoring case), including null, gives false.
                    isShift = Boolean.parseBoolean(c.getString(i));
                }

            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            DebugUtil.LOG.d("AddressManager", "isShiftAddressBook: isShift=%s", String.valueOf(isShift));
            return isShift;
        }

        /**
         * アドレスIDとリンク情報をすべて削除します。
         */
        public void resetAddressId() {

            // deleteAllRows logs and swallows errors, so the link table is cleared even if the
            // first delete fails.
            deleteAllRows("sync_addr_tbl");
            deleteAllRows("link_info_tbl");
        }

        /**
         * リンク情報をすべて削除します。
         */
        public void clearLinkInfo() {

            deleteAllRows("link_info_tbl");
        }

        /**
         * データベースから現在アドレス帳に保有している IDを取得します。
         * 
         * @return アドレスに属している各データのID ({@link String }) を要素として保有する {@link Map} インスタンス。失敗時は null
         */
        public Map<String, Void> createAddressIdList() {

            Cursor c = null;
            boolean isSuccess = true;
            // The map is used as a set of IDs, and its values are always null.
            Map<String, Void> map = new HashMap<String, Void>();

            try {

                // The projection has a single column, so index 0 is the _id value.
                c = mSqlDB.query("link_info_tbl", ADDR_IDS, null, null, null, null, null);
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    if (id != null) {
                        map.put(id, null);
                    }
                }

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                isSuccess = false;

            } finally {

                if (c != null) {

                    c.close();
                    c = null;
                }
            }

            return isSuccess ? map : null;
        }

        /**
         * データベースから現在保有しているリンク情報を取得します。<br>
         * <br>
         * contacts_id, lookup, version, _id, date を含む {@link String[]} 上記の情報の内のいずれかでも null があった場合は、その情報は対象外となります。
         * 
         * @param l
         *            {@link AddressListener} のインスタンス
         * @return contacts_id の値を KEY として、上記の情報を保有する {@link String[]} を要素として保有する {@link Map} のインスタンス。失敗時は null
         */
        @SuppressWarnings("boxing")
        public Map<String, String[]> createLinkInfoList(AddressListener l) {

            Cursor c = null;
            String value = null;
            Map<String, String[]> map = new HashMap<String, String[]>();
            String[] tmp = null;
            try {

                // すべてのデータを取得する
                c = mSqlDB.query("link_info_tbl", null, null, null, null, null, null);
                int i;
                // The count is used only for logging.
                int length = c.getCount();
                DebugUtil.LOG.d("AddressManager", "createLinkInfoList: length=%d", length);
                while (c.moveToNext() && (l == null || !l.isCancel())) {
                    if (tmp == null) {
                        // As in createContactsList, the array is reused for skipped rows and
                        // replaced after each put.
                        tmp = new String[5];
                    }
                    tmp[0] = null;
                    tmp[1] = null;
                    tmp[2] = null;
                    tmp[3] = null;
                    tmp[4] = null;
                    i = c.getColumnIndex("contacts_id");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_CONTACTS_ID=%s", value);
                    if (value != null) {
                        tmp[0] = value;
                    }

                    i = c.getColumnIndex("lookup");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_LOOKUP=%s", value);
                    if (value != null) {
                        tmp[1] = value;
                    }

                    i = c.getColumnIndex("version");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_VERSION=%s", value);
                    if (value != null) {
                        tmp[2] = value;
                    }

                    i = c.getColumnIndex("_id");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_ID=%s", value);
                    if (value != null) {
                        tmp[3] = value;
                    }

                    i = c.getColumnIndex("date");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_DATE=%s", value);
                    if (value != null) {
                        tmp[4] = value;
                    }

                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: (%s, %s, %s, %s, %s)", tmp[0], tmp[1], tmp[2], tmp[3], tmp[4]);
                    // A row is used only if all five columns are non-null.
                    if (tmp[0] != null && tmp[1] != null && tmp[2] != null && tmp[3] != null && tmp[4] != null) {

                        DebugUtil.LOG.d("AddressManager", "-> add: (%s, %s, %s, %s, %s)", tmp[0], tmp[1], tmp[2], tmp[3], tmp[4]);
                        // The map is keyed by contacts_id. A later row with the same contacts_id
                        // replaces an earlier one.
                        map.put(tmp[0], tmp);
                        tmp = null;
                    }
                }

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                // A failure gives null. Cancellation instead returns the rows read so far.
                map = null;

            } finally {

                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            return map;
        }

        /**
         * このインスタンスに対する操作を終了します。<br>
         * このインスタンス内に保持している各種DBを解放します。
         */
        public void close() {

            // The database is closed before its helper.
            mSqlDB.close();
            mSqlHelper.close();
        }

        /**
         * <p>
         * 指定されたIDのコンテンツ情報を削除します。
         * </p>
         * 
         * @param addressId
         *            削除するコンテンツ情報のID
         * @return 正常に処理が完了したなら true を、そうでなければ false
         */
        public boolean deleteLinkInfo(String addressId) {

            boolean isSuccess = true;
            String[] whereArgs = {
                addressId
            };
            try {

                // _id is the server-side address ID, not the device contact ID. The method returns
                // true even when no row matched.
                mSqlDB.delete("link_info_tbl", String.format("%s=?", "_id"), whereArgs);

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                isSuccess = false;
            }

            return isSuccess;
        }

        /**
         * アドレス帳の全データの削除を試みる。
         * 
         * @return 正常に処理が完了したなら true を、そうでなければ false
         */
        public boolean deleteAllLinkInfo() {

            boolean isSuccess = true;
            try {

                mSqlDB.delete("link_info_tbl", null, null);

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                isSuccess = false;
            }

            return isSuccess;
        }

        /**
         * アドレス帳の情報を更新します。
         * 
         * @param contactsId
         *            端末内アドレス帳データ ID
         * @param lookupKey
         *            端末内アドレス帳 KEY
         * @param dataVersion
         *            端末内アドレス帳のデータバージョン
         * @param addressId
         *            サーバーに設定されたアドレス帳のデータ ID
         * @param date
         *            更新日時
         * @return 正常に処理が完了したなら true を、そうでなければ false
         */
        public synchronized boolean updateLinkInfo(String contactsId, String lookupKey, String dataVersion, String addressId, String date) {

            boolean isSuccess = true;
            boolean exist;
            String[] whereArgs = {
                addressId
            };

            ContentValues v = new ContentValues();
            v.put("contacts_id", contactsId);
            v.put("lookup", lookupKey);
            v.put("version", dataVersion);
            v.put("_id", addressId);
            v.put("date", date);
            // Under the instance lock, the existence check and the following write cannot
            // interleave with another updateLinkInfo call on this instance. A failed check counts
            // as "not existing", so an insert is attempted.
            exist = isExistAddress(addressId);
            DebugUtil.LOG.d("AddressManager", "updateLinkInfo: exist=%s", String.valueOf(exist));
            try {

                if (exist) {

                    DebugUtil.LOG.d("AddressManager", "updateLinkInfo: update=(%s,%s,%s,%s,%s)", contactsId, lookupKey, dataVersion, addressId, date);
                    // This updates every row whose _id matches, so duplicates are rewritten
                    // together.
                    mSqlDB.update("link_info_tbl", v, String.format("%s=?", "_id"), whereArgs);

                } else {

                    DebugUtil.LOG.d("AddressManager", "updateLinkInfo: insert=(%s,%s,%s,%s,%s)", contactsId, lookupKey, dataVersion, addressId, date);
                    mSqlDB.insert("link_info_tbl", "", v);
                }

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                isSuccess = false;
            }

            return isSuccess;
        }

        /**
         * データベースに保有している現在更新対象となっているアドレスのIDを取得します。
         * 
         * @return アドレス帳のID (未登録の場合は空文字列)
         */
        private String getAddressBookId() {

            Cursor c = null;
            String value = null;
            try {

                c = mSqlDB.query("sync_addr_tbl", null, null, null, null, null, null);
                // 最初に見つかった null でない ID を使う
                while (c.moveToNext()) {
                    int i = c.getColumnIndex("address_id");
                    value = c.getString(i);
                    if (value != null) {
                        break;
                    }
                }

            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
            } finally {

                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            // No row, no non-null ID, or a failed query all give the empty string. setAddressId
            // relies on this to choose between insert and update.
            if (value == null) {
                value = "";
            }
            return value;
        }

        /**
         * 指定のアドレスデータが存在するかを調べます。
         * 
         * @return アドレスが存在するなら true を、存在しないなら false
         */
        private boolean isExistAddress(String addressId) {

            boolean exist = false;
            String[] selectionArgs = {
                addressId
            };

            Cursor c = null;
            try {

                c = mSqlDB.query("link_info_tbl", null, String.format("%s=?", "_id"), selectionArgs, null, null, null);
                exist = c.getCount() > 0 ? true : false;

            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
                exist = false;
            } finally {

                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            return exist;
        }

        /**
         * <p>
         * データベースの TABLE 内のデータをすべて削除します。<br>
         * TABLE の中身が無い場合に対しての処理を行うことも可能で、その場合は何の処理もおこないません。
         * </p>
         * 
         * @param tblName
         *            削除を行う TABLE の名前
         */
        @SuppressWarnings("static-method")
        private void deleteAllRows(String tblName) {

            try {
                // A null where clause deletes all rows. Errors are only logged, and callers get no
                // result.
                mSqlDB.delete(tblName, null, null);
            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
            }
        }

        /**
         * アドレス帳のデータベースにアクセスするためのデータベースヘルパークラス。
         */
        public class AddrInfoDatabaseHelper extends SQLiteOpenHelper {

            /**
             * インスタンスを生成するコンストラクタ。下位コンストラクタの呼び出しのみを行う。
             * 
             * @param context
             *            {@link Context} のインスタンス
             * @param name
             *            アドレスデータベースのファイル名
             * @param factory
             *            アクセス時に渡す {@link SQLiteDatabase.CursorFactory} のインスタンス
             * @param version
             *            アドレスデータベースのバージョン
             */
            public AddrInfoDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

                super(context, name, factory, version);
            }

            /** {@inheritDoc} */
            @Override
            public void onCreate(SQLiteDatabase db) {

                try {

                    // All columns are text, so values are stored as the strings passed in.
                    db.execSQL("CREATE TABLE IF NOT EXISTS link_info_tbl (contacts_id text, lookup text, version text, _id text, date text);");
                    // Because of SQLite integer affinity, non-numeric text such as "true" is kept
                    // as text in the changed column.
                    db.execSQL("CREATE TABLE IF NOT EXISTS sync_addr_tbl (address_id integer, changed integer);");

                } catch (Throwable e) {

                    DebugUtil.printStackTrace(e);
                }
            }

            /** {@inheritDoc} */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                try {

                    // Any version change drops the stored address ID and all link info before the
                    // tables are recreated.
                    db.execSQL("DROP TABLE IF EXISTS link_info_tbl;");
                    db.execSQL("DROP TABLE IF EXISTS sync_addr_tbl;");

                } catch (Throwable e) {

                    DebugUtil.printStackTrace(e);
                }

                onCreate(db);
            }
        }
    }

    /**
     * アドレス帳処理に関するリスナのための定義。
     */
    public static interface AddressListener {

        /**
         * アドレス帳データが処理されるたびに呼び出します。
         * 
         * @param c
         *            {@link Context} のインスタンス
         * @param max
         *            最大値
         * @param value
         *            現在値
         * @param rate
         *            増分値
         * @return 処理をキャンセルする場合は true
         */
        public boolean onProgress(Context c, int max, int value, int rate);

        /**
         * 処理をキャンセルするかどうかを取得します。
         * 
         * @return 処理をキャンセルしない場合は false
         */
        public boolean isCancel();
    }
}
