/*
 * A single shared collector gathers what the user does while editing and fills one DecoLogData.
 * Stamps, text keys and pens pile up in lists and are written into the data only when
 * setDecoStamp, setDecoKey or setDecoPen is called. The other choices are written straight into
 * the data when they are set. Every method is synchronized on the one instance, so callers on
 * several threads see the same state.
 */
package com.jalravik.app.deco.actionlog;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what the user does in one editing session (EditActivity.onCreate calls init) and
 * turns it into a DecoLogData for the action log (act_id 6, sent by UploadInfoConfirm).
 */
public class DecoLogManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null. The state it holds
     * lasts until the next init.
     */
    private static DecoLogManager sInstance = new DecoLogManager();

    private Resources mResources;
    /**
     * init replaces this with a new object, so data handed out earlier is not cleared by a later
     * session.
     */
    private DecoLogData mData = new DecoLogData();
    private List<String> mStamps = new ArrayList<String>();
    private List<String> mKeys = new ArrayList<String>();
    private List<String> mPens = new ArrayList<String>();
    // Set while a text object is being placed; the next addDecoKey records it.
    private boolean mKeyFlg = false;

    public static DecoLogManager getInstance() {
        return sInstance;
    }

    /**
     * Must run before addDecoStamp, which reads mResources to turn a resource id into its entry
     * name.
     */
    public synchronized void init(Context context) {
        mResources = context.getResources();
        mData = new DecoLogData();
        mStamps.clear();
        mKeys.clear();
        mPens.clear();
        mKeyFlg = false;
    }

    public synchronized void addDecoStamp(int resId) {
        mStamps.add(mResources.getResourceEntryName(resId));
    }

    public synchronized void addDecoPen(int color, int size) {
        // The mask drops the alpha byte. For example, color 0xFFFF0000 with size 5 gives
        // "FF0000_5".
        mPens.add(String.format("%06X_%d", color & 0xFFFFFF, size));
    }

    public synchronized void setKeyFlg(boolean flg) {
        mKeyFlg = flg;
    }

    public synchronized void addDecoKey(int color, String fontLogText) {
        // Only a text placement flagged with setKeyFlg is recorded. The flag is then cleared, so
        // each placement adds one entry. For example, 0xFF00FF00 with "abc" adds "00FF00_abc".
        if (mKeyFlg) {
            mKeys.add(String.format("%06X_%s", color & 0xFFFFFF, fontLogText));
            mKeyFlg = false;
        }
    }

    public synchronized void setDecoEffect(String effect) {
        mData.mDecoEffect = effect;
    }

    public synchronized void setDecoFrame(String frame) {
        mData.mDecoFrame = frame;
    }

    public synchronized void setDecoStamp() {
        // Copies the list as it stands now. Stamps added after this call reach the data only when
        // it is called again.
        mData.mDecoStamp = join(mStamps);
    }

    public synchronized void setDecoKey() {
        mData.mDecoKey = join(mKeys);
    }

    public synchronized void setDecoPen() {
        mData.mDecoPen = join(mPens);
    }

    public synchronized void setDecoRotate(boolean used) {
        mData.mDecoRotate = used ? "deco_rotate" : "";
    }

    public synchronized void setDecoTrim(boolean used) {
        mData.mDecoTrim = used ? "deco_trim" : "";
    }

    public synchronized void setDecoFaceMiniface(boolean used) {
        mData.mDecoFaceMiniface = used ? "deco_face_miniface" : "";
    }

    public synchronized void setDecoFaceBigeye(boolean used) {
        mData.mDecoFaceBigeye = used ? "deco_face_bigeye" : "";
    }

    public synchronized void setDecoFaceWhite(boolean used) {
        mData.mDecoFaceWhite = used ? "deco_face_white" : "";
    }

    public synchronized void setDecoFaceBignose(boolean used) {
        mData.mDecoFaceBignose = used ? "deco_face_bignose" : "";
    }

    public synchronized void setDecoFaceEyelash(boolean used) {
        mData.mDecoFaceEyelash = used ? "deco_face_eyelash" : "";
    }

    /**
     * Returns the held object itself, so setters called later still change what the caller holds.
     */
    public synchronized DecoLogData getDecoLogData() {
        return mData;
    }

    /**
     * Joins with commas and nothing else: ["a","b"] gives "a,b", and an empty list gives "".
     */
    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }
}
