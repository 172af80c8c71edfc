/*
 * Lists the two kinds of backup: address book entries and files.
 */
package jp.co.ralsanor.mypocket.backup.common;

public enum BackupType {

    // 電話帳
    ADDRESSBOOK,

    // ファイル
    FILE
}
