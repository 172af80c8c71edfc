/*
 * Holds face-detection output for an image as a list of Face records, each with four corner points
 * and two scores, plus a separate count. The setters are package-private, so only code in this
 * package builds the list, and callers read it through the public getters.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.LinkedList;
import java.util.List;

public class FaceList extends Result
{
    /**
     * All eight coordinates and both scores start at 0, so an unset field looks the same as a real
     * zero. Each corner is stored on its own, which lets a face region be a quadrilateral that is
     * not axis-aligned.
     */
    public static class Face {
        private int mLeftTopX = 0;
        private int mLeftTopY = 0;
        private int mRightTopX = 0;
        private int mRightTopY = 0;
        private int mLeftBottomX = 0;
        private int mLeftBottomY = 0;
        private int mRightBottomX = 0;
        private int mRightBottomY = 0;
        private int mSmileScore = 0;
        private int mBabyScore = 0;
        public int getLeftTopX() {
            return mLeftTopX;
        }
        void setLeftTopX(int leftTopX) {
            this.mLeftTopX = leftTopX;
        }
        public int getLeftTopY() {
            return mLeftTopY;
        }
        void setLeftTopY(int leftTopY) {
            this.mLeftTopY = leftTopY;
        }
        public int getRightTopX() {
            return mRightTopX;
        }
        void setRightTopX(int rightTopX) {
            this.mRightTopX = rightTopX;
        }
        public int getRightTopY() {
            return mRightTopY;
        }
        void setRightTopY(int rightTopY) {
            this.mRightTopY = rightTopY;
        }
        public int getLeftBottomX() {
            return mLeftBottomX;
        }
        void setLeftBottomX(int leftBottomX) {
            this.mLeftBottomX = leftBottomX;
        }
        public int getLeftBottomY() {
            return mLeftBottomY;
        }
        void setLeftBottomY(int leftBottomY) {
            this.mLeftBottomY = leftBottomY;
        }
        public int getRightBottomX() {
            return mRightBottomX;
        }
        void setRightBottomX(int rightBottomX) {
            this.mRightBottomX = rightBottomX;
        }
        public int getRightBottomY() {
            return mRightBottomY;
        }
        void setRightBottomY(int rightBottomY) {
            this.mRightBottomY = rightBottomY;
        }
        public int getmSmileScore() {
            return mSmileScore;
        }
        void setmSmileScore(int smileScore) {
            this.mSmileScore = smileScore;
        }
        public int getmBabyScore() {
            return mBabyScore;
        }
        void setmBabyScore(int babyScore) {
            this.mBabyScore = babyScore;
        }
    }
    /**
     * getFaceList returns this live list. The indexed addFace inserts at that position and throws
     * IndexOutOfBoundsException for a position outside 0 to size.
     */
    private List<Face> mFaceList = new LinkedList<Face>();
    /**
     * Starts at -1 and only setCount changes it. addFace does not update it, so it can differ from
     * getFaceList().size().
     */
    private int mCount = -1;
    public List<Face> getFaceList() {
        return mFaceList;
    }
    void addFace(Face face) {
        mFaceList.add(face);
    }
    void addFace(int indext, Face face) {
        mFaceList.add(indext, face);
    }
    public int getCount() {
        return mCount;
    }
    void setCount(int count) {
        mCount = count;
    }
}
