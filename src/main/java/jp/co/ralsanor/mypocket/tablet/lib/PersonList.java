/*
 * Holds a list of Person records together with the Result status. PersonTagManager returns it from
 * its two list queries and, on status 1, hands the list to TagManager.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 人物グループ一覧結果情報 <br/>
 */
public class PersonList extends Result{
    
    /**
     * 登録リスト
     */
    private List<Person> mPersonList = new ArrayList<Person>();
    /**
     * 登録人物一覧を加える
     * @param person 登録人物
     */
    void addPerson(Person person) {
        // Package-private, so only code in this package appends; entries keep arrival order and
        // duplicates are not filtered.
        mPersonList.add(person);
    }
    
    /**
     * 登録人物一覧を取得する
     * @return 登録人物一覧
     */
    public List<Person> getPersonList(){
        // Returns the stored list itself, not a copy, so callers that add or remove entries change
        // this result.
        return mPersonList;
    }
    
    public void setPersonList(List<Person> list){
        // Replaces the list reference. After a null argument, getPersonList returns null and
        // addPerson throws NullPointerException.
        this.mPersonList = list;
    }

    /**
     * 登録人物情報
     */
    public static class Person {
        /**
         * 人物ID
         */
        private String mId = "";
        /**
         * 顔FILE ID
         */
        private String mFileId = "";
        /**
         * 顔情報
         */
        private String mTitle = "";
        /**
         * 名称検索用フラグ
         */
        private String mSearchFlag = "";
        /**
         * 名称検索用ワード
         */
        private String mSearchKey = "";
        /**
         * 名称先頭文字
         */
        private String mScheme = "";
        /**
         * 人物種別
         */
        private int mKind = -1;
        /**
         * 人物グループ内写真数
         */
        private int mPhotoCount = 0;
        /**
         * 写真内顔数
         */
        private int mPersonCount = 0;
        /**
         * 登録日
         */
        private Date mIssued = null;
        /**
         * 自分がお気に入りに設定してるか
         */
        private Boolean mIsFavorite = false;
        
        /**
         * Leaves the defaults: empty strings, kind -1, both counts 0, issued null and favorite
         * false.
         */
        public Person(){
            
        }
        
        /**
         * Boxed Boolean: setIsFavorite(null) is accepted, and a caller that unboxes the returned
         * null gets a NullPointerException.
         */
        public Boolean getIsFavorite(){
            return mIsFavorite;
        }
        public void setIsFavorite(Boolean isFavorite){
            mIsFavorite = isFavorite;
        }

        public String getId(){
            return mId;
        }
        public void setId(String id){
            this.mId = id;
        }

        public String getFileId(){
            return mFileId;
        }
        public void setFileId(String faceid){
            this.mFileId = faceid;
        }

        public String getTitle(){
            return mTitle;
        }
        public void setTitle(String title){
            this.mTitle = title;
        }

        public String getSearchFlag(){
            return mSearchFlag;
        }
        public void setSearchFlag(String searchflag){
            this.mSearchFlag = searchflag;
        }

        public String getSearchKey(){
            return mSearchKey;
        }
        public void setSearchKey(String searchkey){
            this.mSearchKey = searchkey;
        }

        public String getScheme(){
            return mScheme;
        }
        public void setScheme(String scheme){
            this.mScheme = scheme;
        }

        /**
         * Returns -1 until setKind runs.
         */
        public int getKind(){
            return mKind;
        }
        public void setKind(int kind){
            this.mKind = kind;
        }

        public int getPhotoCount(){
            return mPhotoCount;
        }
        public void setPhotoCount(int count){
            this.mPhotoCount = count;
        }

        public int getPersonCount(){
            return mPersonCount;
        }
        public void setPersonCount(int count){
            this.mPersonCount = count;
        }

        public Date getIssued(){
            return mIssued;
        }
        /**
         * Stores the caller's Date object itself, so later changes to it show through getIssued.
         */
        public void setIssued(Date issued){
            this.mIssued = issued;
        }
    }
}
