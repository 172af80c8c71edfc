/*
 * Carries one person or group record plus the status inherited from Result. PersonTagManager
 * returns it from its add, edit, delete and get calls, and builds one with only a status set when
 * the user is not logged in or when an add or edit call throws.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.Date;

public class PersonInfo extends Result {
 
    /**
     * Strings start empty, so getters return "" rather than null until a setter runs; a setter
     * given null stores null.
     */
    private String mId    = "";
    private String mTitle = "";
    private String mFaceId = "";
    private String mFaceName = "";
    private String mFileId = "";
    private String mCoord = "";
    /**
     * Dates start null. Setters store the caller's Date object itself and getters return it, so
     * later changes to that object change this record.
     */
    private Date mIssued = null;
    private Date mModified = null;
    
    public String getId(){
        return mId;
    }
    public void setId(String id){
        this.mId = id;
    }
    
    public String getFaceName(){
        return mFaceName;
    }
    public void setFaceName(String id){
        this.mFaceName = id;
    }

    public String getTitle(){
        return mTitle;
    }
    public void setTitle(String title){
        this.mTitle = title;
    }

    public String getFaceId(){
        return mFaceId;
    }
    public void setFaceId(String faceid){
        this.mFaceId = faceid;
    }

    public Date getIssued(){
        return mIssued;
    }
    public void setIssued(Date issued){
        this.mIssued = issued;
    }
    
    public String getFileId(){
        return mFileId;
    }
    public void setFileId(String mFileId) {
        this.mFileId = mFileId;
    }
    
    public String getCoord(){
        return mCoord;
    }
    public void setCoord(String mCoord) {
        this.mCoord = mCoord;
    }
    
    public Date getModified(){
        return mModified;
    }
    public void setModified(Date mModified) {
        this.mModified = mModified;
    }
}
