/*
 * Holds one editing session's choices as twelve strings and moves them between components as a
 * Parcelable. Each field starts as "", so a choice that was never set travels as an empty column.
 * DecoLogManager fills the fields directly through package access. The parcel carries them as one
 * string array, whose positions the writer and the reader must keep in step.
 */
package com.jalravik.app.deco.actionlog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The choices of one editing session, in the form the action log columns take: a name list
 * joined with commas, the column name as a marker for a choice that was used, or "".
 */
public class DecoLogData implements Parcelable {

    String mDecoEffect = "";
    String mDecoFrame = "";
    String mDecoStamp = "";
    String mDecoKey = "";
    String mDecoPen = "";
    String mDecoRotate = "";
    String mDecoFaceMiniface = "";
    String mDecoFaceBigeye = "";
    String mDecoFaceWhite = "";
    String mDecoFaceBignose = "";
    String mDecoFaceEyelash = "";
    String mDecoTrim = "";

    /**
     * Package-private, so only code in this package (DecoLogManager and CREATOR) can create an
     * instance; the fields keep their "" defaults until set.
     */
    DecoLogData() {
    }

    public String getDecoEffect() { return mDecoEffect; }
    public String getDecoFrame() { return mDecoFrame; }
    public String getDecoStamp() { return mDecoStamp; }
    public String getDecoKey() { return mDecoKey; }
    public String getDecoPen() { return mDecoPen; }
    public String getDecoRotate() { return mDecoRotate; }
    public String getDecoFaceMiniface() { return mDecoFaceMiniface; }
    public String getDecoFaceBigeye() { return mDecoFaceBigeye; }
    public String getDecoFaceWhite() { return mDecoFaceWhite; }
    public String getDecoFaceBignose() { return mDecoFaceBignose; }
    public String getDecoFaceEyelash() { return mDecoFaceEyelash; }
    public String getDecoTrim() { return mDecoTrim; }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so there are no content flags
        // to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order sets the parcel format: index 0 is the effect and index 11 is trim, and
        // createFromParcel reads the same indices back. Adding or reordering a field means
        // changing both places together.
        dest.writeStringArray(new String[] {mDecoEffect, mDecoFrame, mDecoStamp, mDecoKey, mDecoPen, mDecoRotate,
                mDecoFaceMiniface, mDecoFaceBigeye, mDecoFaceWhite, mDecoFaceBignose, mDecoFaceEyelash, mDecoTrim});
    }

    public static final Parcelable.Creator<DecoLogData> CREATOR = new Parcelable.Creator<DecoLogData>() {
        public DecoLogData createFromParcel(Parcel in) {
            // The array is read back whole and must hold all twelve entries, because the reads
            // below go up to v[11].
            String[] v = in.createStringArray();
            DecoLogData data = new DecoLogData();
            data.mDecoEffect = v[0];
            data.mDecoFrame = v[1];
            data.mDecoStamp = v[2];
            data.mDecoKey = v[3];
            data.mDecoPen = v[4];
            data.mDecoRotate = v[5];
            data.mDecoFaceMiniface = v[6];
            data.mDecoFaceBigeye = v[7];
            data.mDecoFaceWhite = v[8];
            data.mDecoFaceBignose = v[9];
            data.mDecoFaceEyelash = v[10];
            data.mDecoTrim = v[11];
            return data;
        }

        // Used by the framework to size arrays of parcelled objects; the slots are left null.
        public DecoLogData[] newArray(int size) {
            return new DecoLogData[size];
        }
    };
}
