/*
 * Holds the app-wide state of an image-effect session and forwards the pixel work to a native
 * engine object created in onCreate. Callers pick an effect by its string name, set up the engine
 * with initialize, initialize2, prepare or prepareForSave, and then run effect on a bitmap. Face
 * detection fills shared rectangle and angle arrays plus mFaceNum. Later setup calls turn these by
 * mRotate before handing them to the engine. Per-effect parameters live in a table whose row is
 * chosen from the effect name. The class also keeps stamp, pen and text objects, their order
 * lists, a frame bitmap and the last effect bitmap so they can be shared between screens.
 */
package com.jalravik.app.deco;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.StatFs;

import com.jalravik.app.artobjects.ArtPen;
import com.jalravik.app.artobjects.ArtStamp;
import com.jalravik.app.artobjects.ArtText;

import java.util.ArrayList;

/**
 * This class manages effect engine.
 */
public class EffectApplication extends Application {
	public static final int MORPHO_OK = 0x00000000;

	/**
	 * Every error code has the top bit set, so each is negative as a Java int, and
	 * MORPHO_ERROR_GENERAL_ERROR equals Integer.MIN_VALUE; callers should compare against
	 * MORPHO_OK rather than test the sign of specific codes.
	 */
	public static final int MORPHO_ERROR_UNKNOWN = 0xC0000000;
	public static final int MORPHO_ERROR_GENERAL_ERROR = 0x80000000;
	public static final int MORPHO_ERROR_PARAM = 0x80000001;
	public static final int MORPHO_ERROR_STATE = 0x80000002;
	public static final int MORPHO_ERROR_MALLOC = 0x80000004;
	public static final int MORPHO_ERROR_IO = 0x80000008;
	public static final int MORPHO_ERROR_UNSUPPORTED = 0x80000010;
	/**
	 * Rotations are single-bit flags 1, 2, 4 and 8. getRotateFaceAngles uses the same bit
	 * positions for face angles and turns them with shifts, and saveEditPicture maps these flags
	 * to 0 to 3.
	 */
	public static final int ROTATE_0 = 0x00000001;
	public static final int ROTATE_90 = 0x00000002;
	public static final int ROTATE_180 = 0x00000004;
	public static final int ROTATE_270 = 0x00000008;
	public static final int MORPHO_DOPROCESS = 0x00000001;
	public static final int STAMP_OBJECT = 1;
	public static final int PEN_OBJECT = 2;
	public static final int STRING_OBJECT = 3;
	// maximum number of detected faces
	private static final int MAX_FACE_NUM = 10;

    /**
     * Divisor that turns the byte count in getAvailableSpace into kilobytes.
     */
    public static final float FILE_SIZE_KB = 1024.0f;

	/**
	 * Owned here: saveFrameBitmap and deleteFrameBitmap recycle the old bitmap before dropping it.
	 */
	private Bitmap mFrameBitmap = null;
	/**
	 * Holds one of the ROTATE_ flags and starts at ROTATE_0 in onCreate. Any other value makes the
	 * rotation helpers return all-zero rectangles and angles.
	 */
	private int mRotate;

	/**
	 * Each constant carries the name string the engine expects, and toString returns that string
	 * rather than the constant name.
	 */
	public enum Effect {
		NONE("ES_NONE"), BAKE("ES_BAKE"), COUNTRY("ES_COUNTRY"), NATURE("ES_NATURE"), NOSTALGY("ES_NOSTALGY"), SEPIAN(
				"ES_SEPIAN"), WARM("ES_WARM"), LIGHTEN("ES_LIGHTEN"), VIVID("ES_VIVID"), HIGHCONTRAST("ES_HIGHCONTRAST"), INFRARED(
				"ES_INFRARED"), COMIC("ES_COMIC"), PENCIL("ES_PENCIL"), PRETTY("ES_PRETTY"), BALLOON("ES_BALLOON");
		private String effectString;

		private Effect(String effectName) {
			this.effectString = effectName;
		}

		@Override
		public String toString() {
			return effectString;
		}

		/**
		 * Uses an exact, case-sensitive match, so "ES_PENCIL" gives PENCIL but "es_pencil" gives
		 * NONE. Null or unknown names also fall through to NONE, because equals(null) is false for
		 * every constant.
		 */
		public static Effect toValueOfString(String effectName) {
			Effect retData = EffectApplication.Effect.NONE;

			if (EffectApplication.Effect.BAKE.toString().equals(effectName)) {
				retData = EffectApplication.Effect.BAKE;
			} else if (EffectApplication.Effect.COUNTRY.toString().equals(effectName)) {
				retData = EffectApplication.Effect.COUNTRY;
			} else if (EffectApplication.Effect.NATURE.toString().equals(effectName)) {
				retData = EffectApplication.Effect.NATURE;
			} else if (EffectApplication.Effect.NOSTALGY.toString().equals(effectName)) {
				retData = EffectApplication.Effect.NOSTALGY;
			} else if (EffectApplication.Effect.SEPIAN.toString().equals(effectName)) {
				retData = EffectApplication.Effect.SEPIAN;
			} else if (EffectApplication.Effect.WARM.toString().equals(effectName)) {
				retData = EffectApplication.Effect.WARM;
			} else if (EffectApplication.Effect.LIGHTEN.toString().equals(effectName)) {
				retData = EffectApplication.Effect.LIGHTEN;
			} else if (EffectApplication.Effect.VIVID.toString().equals(effectName)) {
				retData = EffectApplication.Effect.VIVID;
			} else if (EffectApplication.Effect.HIGHCONTRAST.toString().equals(effectName)) {
				retData = EffectApplication.Effect.HIGHCONTRAST;
			} else if (EffectApplication.Effect.INFRARED.toString().equals(effectName)) {
				retData = EffectApplication.Effect.INFRARED;
			} else if (EffectApplication.Effect.COMIC.toString().equals(effectName)) {
				retData = EffectApplication.Effect.COMIC;
			} else if (EffectApplication.Effect.PENCIL.toString().equals(effectName)) {
				retData = EffectApplication.Effect.PENCIL;
			} else if (EffectApplication.Effect.PRETTY.toString().equals(effectName)) {
				retData = EffectApplication.Effect.PRETTY;
			} else if (EffectApplication.Effect.BALLOON.toString().equals(effectName)) {
				retData = EffectApplication.Effect.BALLOON;
			}

			return retData;
		}
	}

	/**
	 * Created in onCreate, and its finish is called both from finish and from onTerminate.
	 */
	private MorphoEffectEngineJNI mMorphoEffectEngineJNI;

	/**
	 * mWidth and mHeight fix the size of the output bitmap and the row stride that effect(Bitmap)
	 * uses for the pixel buffer.
	 */
	private int mWidth;
	private int mHeight;
	private String mEffectName;
	/**
	 * Shared working pixel buffer. initialize2 and prepare allocate it as mWidth*mHeight. The
	 * detect and decode paths taken when DeviceHelper.checkIsEclair() is true replace it with one
	 * the size of their bitmap. initialize, prepareForSave and release2 set it to null.
	 */
	private int[] mOutArgb8888;
	private int mFaceNum = 0;
	/**
	 * Rectangles are stored as left, top, right, bottom per face. mFaceRects holds image-file
	 * coordinates and mScaledFaceRects holds scaled coordinates, and the detect methods derive one
	 * from the other with x_scale and y_scale.
	 */
	private int[] mFaceRects = new int[MAX_FACE_NUM * 4];
	private int[] mScaledFaceRects = new int[MAX_FACE_NUM * 4];
	/**
	 * One angle flag per face, in the same flag values as the ROTATE_ constants.
	 */
	private int[] mFaceAngles = new int[MAX_FACE_NUM];
	/**
	 * Nine rows, one per effect that has tunable parameters, each holding eight ints; the row is
	 * chosen by mCurrentEffectParamIndex.
	 */
	private int[][] mEffectParam = new int[9][8];
	/**
	 * Values 0 to 8 select a row of mEffectParam. The value 9 means the effect has no row, so
	 * every "< 9" guard skips sending parameters.
	 */
	private int mCurrentEffectParamIndex;
	/**
	 * Index 3 is sent as the smoothing level. A positive sum of indices 0, 1, 2 and 4 turns the
	 * pretty flag on in prepare and prepareForSave.
	 */
	private int[] mFaceParams = new int[5];

    private ArrayList<ArtStamp> mStampArray = new ArrayList<ArtStamp>();
    private ArrayList<ArtPen> mPenArray = new ArrayList<ArtPen>();
	/**
	 * mObjectOrder is the live object order and mObjectOrderEdit is a copy made by
	 * mergeObjectOrderEdit; getOrderObjects chooses between them.
	 */
	private ArrayList<Integer> mObjectOrder = new ArrayList<Integer>();
    private ArrayList<ArtText> mTextArray = new ArrayList<ArtText>();
    private ArrayList<Integer> mObjectOrderEdit = new ArrayList<Integer>();
    private Bitmap mEffectBitmap;

    @Override
	public void onCreate() {
		super.onCreate();
		// The face count is reset so that the rotation helpers return empty results until a detect
		// method succeeds.
		mMorphoEffectEngineJNI = new MorphoEffectEngineJNI();
        // set effect parameter.
        initializeEffectParam();
        mFrameBitmap = null;
		mRotate = ROTATE_0;
		mFaceNum = 0;
	}

	@Override
	public void onTerminate() {
        // Clears object lists and recycles the frame bitmap before the engine is finished, then
        // lets the platform finish its own teardown.
        deleteAllObjects();
		mMorphoEffectEngineJNI.finish();
		super.onTerminate();
	}

    /**
     * Initialize effect parameters.
     */
	public void initializeEffectParam() {
		// Both tables are filled in place, so calling this again resets face and effect parameters
		// to their starting values.
		HorizontalMenuFace.initParams(mFaceParams);
		HorizontalMenuEffect.initParams(mEffectParam);
	}

    /**
     * Initialize the effect engine and set effect parameters.
     * @param effect The effect name.
     * @param width The target image width.
     * @param height The target image height.
     * @return {@link #MORPHO_OK} indicates success.
     */
    public synchronized int initialize(String effect, int width, int height) {
        // Unlike initialize2 and prepare, this path leaves mOutArgb8888 null, so one of those must
        // run before effect(Bitmap) reads the buffer.
        LogFilter.d("ArtCamera ------ EffectApplication ", "initialize : start --- " + effect);
        int ret;

        mEffectName = effect;
        mWidth = width;
        mHeight = height;

        mOutArgb8888 = null;
        ret = mMorphoEffectEngineJNI.initialize(mEffectName, mWidth, mHeight);

		// set effect parameter.
        if (Effect.PRETTY.toString().equals(effect)) {
            int tmp_w, tmp_h;
            if (mRotate == ROTATE_0 || mRotate == ROTATE_180) {
                tmp_w = width;
                tmp_h = height;
            } else {
                tmp_w = height;
                tmp_h = width;
            }
            // Sends nothing when no faces were detected, because the private overload requires
            // mFaceNum > 0.
            setFaceEffectParameter(mFaceParams, mFaceRects, tmp_w, tmp_h);
        } else {
            setCurrentEffectParamIndex(mEffectName);
            setEffectParameter();
        }
        LogFilter.d("ArtCamera ------ EffectApplication ", "initialize : end --- " + ret);
        return ret;
    }

    /**
     * Initialize the effect engine and set effect parameters.
     * @param effect The effect name.
     * @param width The target image width.
     * @param height The target image height.
     * @param setEffectParamFlag Set effect parameter.
     * @return {@link #MORPHO_OK} indicates success.
     */
	public synchronized int initialize2(String effect, int width, int height, boolean setEffectParamFlag) {
		LogFilter.d("ArtCamera ------ EffectApplication ", "initialize2 : start --- " + effect);
		int ret;

		mEffectName = effect;
		mWidth = width;
		mHeight = height;
        mOutArgb8888 = null;

		// The buffer is allocated even for NONE. NONE is matched without regard to case, skips
		// engine setup and returns MORPHO_OK without touching any parameters.
		mOutArgb8888 = new int[mWidth * mHeight];
		if (effect.equalsIgnoreCase(Effect.NONE.toString())) {
			ret = MORPHO_OK;
		} else {
			ret = mMorphoEffectEngineJNI.initialize(mEffectName, mWidth, mHeight);

            // set effect parameter.
            if (setEffectParamFlag && Effect.PRETTY.toString().equals(effect)) {
                // Unlike initialize, this sends mScaledFaceRects without swapping width and
                // height, and it also copies mFaceParams onto itself.
                setFaceEffectParameter(mFaceParams, mWidth, mHeight);
            } else if (setEffectParamFlag) {
                setCurrentEffectParamIndex(mEffectName);
                setEffectParameter();
            }
            LogFilter.d("ArtCamera ------ EffectApplication ", "initialize2 : end --- " + ret);
        }
        return ret;
    }

    /**
     * Prepare for applying effect.
     * @param width The target image width.
     * @param height The target image height.
     * @param effect The effect name.
     * @param face_params Face effect parameter.
     * @return {@link #MORPHO_OK} indicates success.
     */
    public synchronized int prepare(int width, int height, String effect, int[] face_params) {
		LogFilter.d("ArtCamera ------ EffectApplication ", "prepare : start --- " + effect);
        // The engine's prepareEffect result is not captured, so this method returns MORPHO_OK
        // whatever the engine reports.
        int ret = MORPHO_OK;

        mEffectName = effect;
        mWidth = width;
        mHeight = height;
        mOutArgb8888 = null;
        mOutArgb8888 = new int[mWidth * mHeight];

        int[] param = null;
        setCurrentEffectParamIndex(mEffectName);
        // param stays null for NONE and for effects mapped to index 9, so the engine then gets no
        // parameter row.
        if (!effect.equalsIgnoreCase(Effect.NONE.toString())) {
            if (mCurrentEffectParamIndex < 9 && mEffectParam != null) {
                param = mEffectParam[mCurrentEffectParamIndex];
            }
        }
        // face_params must have at most five elements, or arraycopy throws; a shorter array
        // overwrites only the leading entries.
        if (face_params != null) {
            System.arraycopy(face_params, 0, mFaceParams, 0, face_params.length);
        }
        // Example: {0,0,0,5,0} gives smooth 5 and pretty 0, while {2,0,0,0,0} gives smooth 0 and
        // pretty 1.
        int smooth = (mFaceParams[3]);
        int pretty = (mFaceParams[0] + mFaceParams[1] + mFaceParams[2] + mFaceParams[4] > 0) ? 1 : 0;
        // Uses scaled rectangles at the given size without swapping, while prepareForSave uses
        // file-coordinate rectangles with width and height swapped for 90 or 270.
        mMorphoEffectEngineJNI.prepareEffect(width, height, mEffectName, param, pretty, smooth, mFaceParams, mFaceNum,
                getRotateFaceRects(mScaledFaceRects, width, height), getRotateFaceAngles(mFaceAngles));

        LogFilter.d("ArtCamera ------ EffectApplication ", "prepare : end --- " + ret);
        return ret;
    }

    /**
     * Prepare for saving image.
     * @param width The target image width.
     * @param height The target image height.
     * @param effect The effect name.
     * @return {@link #MORPHO_OK} indicates success.
     */
	public synchronized int prepareForSave(int width, int height, String effect) {
		LogFilter.d("ArtCamera ------ EffectApplication ", "prepareForSave : start --- " + effect);
		int ret = MORPHO_OK;

		mEffectName = effect;
		mWidth = width;
		mHeight = height;
        // The buffer is dropped and not reallocated here, so effect(Bitmap) cannot run after this
        // without another prepare or initialize2.
        mOutArgb8888 = null;

        int[] param = null;
        setCurrentEffectParamIndex(mEffectName);
        if (!effect.equalsIgnoreCase(Effect.NONE.toString())) {
            if (mCurrentEffectParamIndex < 9 && mEffectParam != null) {
                param = mEffectParam[mCurrentEffectParamIndex];
            }
        }
        int smooth = (mFaceParams[3]);
        int pretty = (mFaceParams[0] + mFaceParams[1] + mFaceParams[2] + mFaceParams[4] > 0) ? 1 : 0;
        int tmp_w, tmp_h;
        // Width and height are swapped for 90 and 270 so that getRotateFaceRects mirrors
        // file-coordinate rectangles against the matching sides.
        if (mRotate == ROTATE_0 || mRotate == ROTATE_180) {
            tmp_w = width;
            tmp_h = height;
        } else {
            tmp_w = height;
            tmp_h = width;
        }
        mMorphoEffectEngineJNI.prepareEffect(width, height, mEffectName, param, pretty, smooth, mFaceParams,
                mFaceNum, getRotateFaceRects(mFaceRects, tmp_w, tmp_h), getRotateFaceAngles(mFaceAngles));

		LogFilter.d("ArtCamera ------ EffectApplication ", "prepareForSave : end --- " + ret);
		return ret;
	}

    /**
     * Finish applying effect.
     */
	public synchronized void finish() {
		// Engine resources go first, then the pixel buffer; edit objects and bitmaps are kept.
		mMorphoEffectEngineJNI.finish();
        release2();
    }

    /**
     * Set target size for parameter.
     * @param width Target image width.
     * @param height Target image height.
     */
    public void setTargetSizeForParams(int width, int height) {
        // The table is rescaled in place for the new size; the engine sees the change only on the
        // next setEffectParameter or prepare call.
        if (mEffectParam != null) {
            HorizontalMenuEffect.setTargetSizeForParams(mEffectParam, width, height);
        }
    }

	private void setCurrentEffectParamIndex(String effect) {
		// Example: "ES_WARM" gives index 3. COUNTRY, SEPIAN, INFRARED, PRETTY, BALLOON, NONE and
		// unknown names all give 9.
		Effect currentEffect = Effect.toValueOfString(effect);
		switch (currentEffect) {
		case BAKE:
			mCurrentEffectParamIndex = 0;
			break;
		case NATURE:
			mCurrentEffectParamIndex = 1;
			break;
		case NOSTALGY:
			mCurrentEffectParamIndex = 2;
			break;
		case WARM:
			mCurrentEffectParamIndex = 3;
			break;
		case LIGHTEN:
			mCurrentEffectParamIndex = 4;
			break;
		case VIVID:
			mCurrentEffectParamIndex = 5;
			break;
		case HIGHCONTRAST:
			mCurrentEffectParamIndex = 6;
			break;
		case COMIC:
			mCurrentEffectParamIndex = 7;
			break;
		case PENCIL:
			mCurrentEffectParamIndex = 8;
			break;
		default:
			mCurrentEffectParamIndex = 9;
			break;
		}
	}

    /**
     * Apply image effect.
     * @param data The image data.
     * @return pixel array.
     */
	public int[] effect(byte[] data) {
		int ret = MORPHO_OK;

        LogFilter.d("ArtCamera ------ EffectApplication ", "effect : end --- " + ret);
        return mOutArgb8888;
    }

    /**
     * Requires mOutArgb8888 of at least mWidth*mHeight and a source bitmap at least that large.
     * Each call creates a new output bitmap, and it is returned even when the engine reports an
     * error, which is only logged.
     */
    public Bitmap effect(Bitmap bitmapIn) {
		int ret;
		Bitmap bitmapOut = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

		// The source pixels overwrite the shared buffer, and on the first branch the engine
		// processes that buffer in place before it is copied into the output bitmap.
		bitmapIn.getPixels(mOutArgb8888, 0, mWidth, 0, 0, mWidth, mHeight);
		if (DeviceHelper.checkIsEclair()) {
			ret = mMorphoEffectEngineJNI.doEffectPictureForEclair(mOutArgb8888);
			LogFilter.d("ArtCamera ------ EffectApplication ", "effect_Bitmap : ret = " + ret);
			bitmapOut.setPixels(mOutArgb8888, 0, mWidth, 0, 0, mWidth, mHeight);
		} else {
			ret = mMorphoEffectEngineJNI.doEffectPicture(mOutArgb8888, bitmapOut);
			LogFilter.d("ArtCamera ------ EffectApplication ", "effect_Bitmap : ret = " + ret);
		}
		return bitmapOut;
	}

    /**
     * Get image information.
     * @param strFile Filepath
     * @param info Image information.
     * @param isPng Is png format.
     * @return {@link #MORPHO_OK} indicates success.
     */
	public int getImageInfo(String strFile, int[] info, boolean isPng) {
		// The boolean becomes 1 or 0 for the engine call; info is filled by the engine.
		return mMorphoEffectEngineJNI.getImageInfo(strFile, info, isPng ? 1 : 0);
	}

    /**
     * Detect face.
     * @param strFile Filepath
     * @param x_scale Scaled width.
     * @param y_scale Scaled height.
     * @param isPng Is png format.
     * @return {@link #MORPHO_OK} indicates success.
     */
    public int detectFace(String strFile, float x_scale, float y_scale, boolean isPng) {
        LogFilter.d("ArtCamera ------ EffectApplication ", "detectFace : " + strFile);
        int ret;

        // num carries the capacity into the engine and the detected count back out.
        int[] num = new int[1];
        mFaceNum = 0;
        num[0] = MAX_FACE_NUM;
        ret = mMorphoEffectEngineJNI.getFaceRect(strFile, num, mFaceRects, mFaceAngles, MAX_FACE_NUM, (isPng) ? 1 : 0);
        LogFilter.d("ArtCamera ------ EffectApplication ", "detectFace : ret = " + ret);
        if (ret == MORPHO_OK) {
            // Scaled rectangles are derived by multiplying and truncating; for example, left 400
            // with x_scale 0.5 gives 200. On failure mFaceNum stays 0.
            mFaceNum = num[0];
            for (int i = 0; i < mFaceNum; i++) {
                mScaledFaceRects[i * 4 + 0] = (int) (mFaceRects[i * 4 + 0] * x_scale);
                mScaledFaceRects[i * 4 + 1] = (int) (mFaceRects[i * 4 + 1] * y_scale);
                mScaledFaceRects[i * 4 + 2] = (int) (mFaceRects[i * 4 + 2] * x_scale);
                mScaledFaceRects[i * 4 + 3] = (int) (mFaceRects[i * 4 + 3] * y_scale);
            }
            ret = MORPHO_OK;
        }
        return ret;
    }

	/**
	 * Works in the opposite direction from the file overload: the engine fills mScaledFaceRects in
	 * bitmap coordinates and division recovers file coordinates, so 200 with x_scale 0.5 gives
	 * 400. A zero scale makes the float division infinite, and the cast then gives
	 * Integer.MAX_VALUE.
	 */
	public int detectFace(Bitmap bitmap, float x_scale, float y_scale) {
		LogFilter.d("ArtCamera ------ EffectApplication ", "detectFace");
		int ret;

		int[] num = new int[1];
		mFaceNum = 0;
		num[0] = MAX_FACE_NUM;
		if (DeviceHelper.checkIsEclair()) {
			// Replaces the shared buffer with one sized for this bitmap, so call prepare or
			// initialize2 again before effect(Bitmap) if the sizes differ.
			mOutArgb8888 = null;
			mOutArgb8888 = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(mOutArgb8888, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			ret = mMorphoEffectEngineJNI.getFaceRectForEclair(mOutArgb8888, bitmap.getWidth(), bitmap.getHeight(),
					num, mScaledFaceRects, mFaceAngles, MAX_FACE_NUM);
		} else {
			ret = mMorphoEffectEngineJNI.getFaceRect(bitmap, num, mScaledFaceRects, mFaceAngles, MAX_FACE_NUM);
		}
		LogFilter.d("ArtCamera ------ EffectApplication ", "detectFace : ret = " + ret);
		if (ret == MORPHO_OK) {
			mFaceNum = num[0];
			for (int i = 0; i < mFaceNum; i++) {
				mFaceRects[i * 4 + 0] = (int) (mScaledFaceRects[i * 4 + 0] / x_scale);
				mFaceRects[i * 4 + 1] = (int) (mScaledFaceRects[i * 4 + 1] / y_scale);
				mFaceRects[i * 4 + 2] = (int) (mScaledFaceRects[i * 4 + 2] / x_scale);
				mFaceRects[i * 4 + 3] = (int) (mScaledFaceRects[i * 4 + 3] / y_scale);
			}
			ret = MORPHO_OK;
		}
		return ret;
	}

    /**
     * Decode png image.
     * @param strPngFile Filepath
     * @param outBitmap Output bitmap.
     * @param bounds The bounds rect.
     * @param interval The intervals.
     * @return {@link #MORPHO_OK} indicates success.
     */
	public int decodePng(String strPngFile, Bitmap outBitmap, Rect bounds, int interval) {
		LogFilter.d("ArtCamera ------ EffectApplication ", "decodePng : " + strPngFile);
		int ret;
		// With null bounds the engine receives four zeros, whereas _decodeAndDetectFace passes
		// null instead.
		int[] boundsrect = new int[4];
		if (bounds != null) {
			boundsrect[0] = bounds.left;
			boundsrect[1] = bounds.top;
			boundsrect[2] = bounds.right;
			boundsrect[3] = bounds.bottom;
		}
		if (DeviceHelper.checkIsEclair()) {
			mOutArgb8888 = null;
			// Also replaces the shared buffer with one sized for outBitmap; the decoded pixels are
			// then copied back into it.
			mOutArgb8888 = new int[outBitmap.getWidth() * outBitmap.getHeight()];
            ret = mMorphoEffectEngineJNI.decodePngForEclair(strPngFile, mOutArgb8888, outBitmap.getWidth(),
                    outBitmap.getHeight(), boundsrect, interval);
			outBitmap.setPixels(mOutArgb8888, 0, outBitmap.getWidth(), 0, 0, outBitmap.getWidth(),
					outBitmap.getHeight());
		} else {
			ret = mMorphoEffectEngineJNI.decodePng(strPngFile, outBitmap, boundsrect, interval);
		}
		LogFilter.d("ArtCamera ------ EffectApplication ", "decodePng : ret = " + ret);
		return ret;
	}

    /**
     * Forwards with null bounds, so the engine is passed no bounds array.
     */
    public int decodeAndDetectFace(Bitmap outBitmap, String strPngFile, float x_scale, float y_scale, boolean isPng) {
        return _decodeAndDetectFace(outBitmap, null, strPngFile, x_scale, y_scale, isPng);
    }

    /**
     * Same as the other overload but forwards the given bounds.
     */
    public int decodeAndDetectFace(Bitmap outBitmap, Rect bounds, String strPngFile, float x_scale, float y_scale, boolean isPng) {
        return _decodeAndDetectFace(outBitmap, bounds, strPngFile, x_scale, y_scale, isPng);
    }

    /**
     * Decodes into outBitmap and detects faces in one engine call. The engine fills
     * mScaledFaceRects in bitmap coordinates, and on success they are divided back to file
     * coordinates as in detectFace(Bitmap).
     */
    private int _decodeAndDetectFace(Bitmap outBitmap, Rect bounds, String strPngFile, float x_scale, float y_scale, boolean isPng) {
        LogFilter.d("ArtCamera ------ EffectApplication ", "decodeAndDetectFace : " + strPngFile);
        int ret;

        int[] num = new int[1];
        int[] boundsrect = new int[4];
        if (bounds != null) {
            boundsrect[0] = bounds.left;
            boundsrect[1] = bounds.top;
            boundsrect[2] = bounds.right;
            boundsrect[3] = bounds.bottom;
        }
        mFaceNum = 0;
        num[0] = MAX_FACE_NUM;
        if (DeviceHelper.checkIsEclair()) {
            mOutArgb8888 = null;
            mOutArgb8888 = new int[outBitmap.getWidth() * outBitmap.getHeight()];
            ret = mMorphoEffectEngineJNI.decodeAndGetFaceRectForEclair(strPngFile, mOutArgb8888, outBitmap.getWidth(),
                    outBitmap.getHeight(), (bounds == null) ? null : boundsrect, num, mScaledFaceRects, mFaceAngles,
                    MAX_FACE_NUM, (isPng) ? 1 : 0);
            outBitmap.setPixels(mOutArgb8888, 0, outBitmap.getWidth(), 0, 0, outBitmap.getWidth(),
                    outBitmap.getHeight());
		} else {
            ret = mMorphoEffectEngineJNI.decodeAndGetFaceRect(strPngFile, outBitmap, (bounds == null) ? null : boundsrect, num,
                    mScaledFaceRects, mFaceAngles, MAX_FACE_NUM, (isPng) ? 1 : 0);
		}
		LogFilter.d("ArtCamera ------ EffectApplication ", "decodeAndDetectFace : ret = " + ret);
		if (ret == MORPHO_OK) {
			mFaceNum = num[0];
            for (int i = 0; i < mFaceNum; i++) {
                mFaceRects[i * 4 + 0] = (int) (mScaledFaceRects[i * 4 + 0] / x_scale);
                mFaceRects[i * 4 + 1] = (int) (mScaledFaceRects[i * 4 + 1] / y_scale);
                mFaceRects[i * 4 + 2] = (int) (mScaledFaceRects[i * 4 + 2] / x_scale);
                mFaceRects[i * 4 + 3] = (int) (mScaledFaceRects[i * 4 + 3] / y_scale);
            }
            ret = MORPHO_OK;
        }
        return ret;
    }

    public int getFaceNum() {
        return mFaceNum;
    }

    public synchronized void release2() {
        // Only drops the buffer reference; the engine is left running.
        mOutArgb8888 = null;
    }

	public int[] yuv420p2argb8888(byte[] data) {
		return mOutArgb8888;
	}

    /**
     * Set effect parameter.
     */
	public void setEffectParameter() {
        // Index 9 means the current effect has no parameter row, so nothing is sent.
        if (mCurrentEffectParamIndex < 9 && mEffectParam != null) {
			mMorphoEffectEngineJNI.setEffectParam(mEffectName, mEffectParam[mCurrentEffectParamIndex]);
		}
	}

    /**
     * Set face effect parameter.
     * @param face_params Face effect parameter.
     * @param width Target width.
     * @param height Target height.
     */
    public void setFaceEffectParameter(int[] face_params, int width, int height) {
        // Sends scaled rectangles turned by mRotate, then stores face_params so a later prepare or
        // prepareForSave reuses them; with no faces the stored values are left as they were.
        if (mFaceNum > 0 && face_params != null) {
            mMorphoEffectEngineJNI.setFaceEffectParam(face_params, mFaceNum,
                    getRotateFaceRects(mScaledFaceRects, width, height), getRotateFaceAngles(mFaceAngles));
            System.arraycopy(face_params, 0, mFaceParams, 0, face_params.length);
        }
    }

    private void setFaceEffectParameter(int[] face_params, int[] face_rects, int width, int height) {
        // Unlike the public overload, this one does not store face_params.
        if (mFaceNum > 0 && face_params != null && face_rects != null) {
            mMorphoEffectEngineJNI.setFaceEffectParam(face_params, mFaceNum,
                    getRotateFaceRects(face_rects, width, height), getRotateFaceAngles(mFaceAngles));
        }
    }

    // Maps face rectangles into the coordinate system of the current rotation.
    private int[] getRotateFaceRects(int[] in_rect, int width, int height) {
        // The output has the input's length, and only the first mFaceNum rectangles are filled;
        // the rest stay zero. Example at ROTATE_90 with height 480: (100,50,200,130) gives
        // (50,280,130,380). At ROTATE_180 in 640x480 it gives (440,350,540,430).
        int[] out = new int[in_rect.length];
        for (int i = 0; i < mFaceNum; i++) {
            int r_width = in_rect[i * 4 + 2] - in_rect[i * 4 + 0];
            int r_height = in_rect[i * 4 + 3] - in_rect[i * 4 + 1];
            switch (mRotate) {
                case EffectApplication.ROTATE_0:
                    out[i * 4 + 0] = in_rect[i * 4 + 0];
                    out[i * 4 + 1] = in_rect[i * 4 + 1];
                    out[i * 4 + 2] = in_rect[i * 4 + 2];
                    out[i * 4 + 3] = in_rect[i * 4 + 3];
                    break;
                case EffectApplication.ROTATE_90:
                    out[i * 4 + 0] = in_rect[i * 4 + 1];
                    out[i * 4 + 1] = height - (in_rect[i * 4 + 0] + r_width);
                    out[i * 4 + 2] = in_rect[i * 4 + 1] + r_height;
                    out[i * 4 + 3] = height - in_rect[i * 4 + 0];
                    break;
                case EffectApplication.ROTATE_180:
                    out[i * 4 + 0] = width - (in_rect[i * 4 + 0] + r_width);
                    out[i * 4 + 1] = height - (in_rect[i * 4 + 1] + r_height);
                    out[i * 4 + 2] = width - in_rect[i * 4 + 0];
                    out[i * 4 + 3] = height - in_rect[i * 4 + 1];
                    break;
                case EffectApplication.ROTATE_270:
                    out[i * 4 + 0] = width - (in_rect[i * 4 + 1] + r_height);
                    out[i * 4 + 1] = in_rect[i * 4 + 0];
                    out[i * 4 + 2] = width - in_rect[i * 4 + 1];
                    out[i * 4 + 3] = in_rect[i * 4 + 0] + r_width;
                    break;
            }
        }
        return out;
    }

    // Rotates the face angle flags (1, 2, 4, 8) along with the current rotation.
    private int[] getRotateFaceAngles(int[] in_angles) {
        // ROTATE_90 maps 1→2→4→8→1 and ROTATE_270 maps the reverse. ROTATE_180 maps 1↔4 and 2↔8 by
        // shifting two bits up for values up to 2 and down otherwise.
        int[] out = new int[mFaceNum];
        for (int i = 0; i < mFaceNum; i++) {
            switch (mRotate) {
                case EffectApplication.ROTATE_0:
                    out[i] = in_angles[i];
                    break;
                case EffectApplication.ROTATE_90:
                    out[i] = (in_angles[i] == 8) ? 1 : (in_angles[i] << 1);
                    break;
                case EffectApplication.ROTATE_180:
                    if (in_angles[i] <= 2) {
                        out[i] = (in_angles[i] << 2);
                    } else {
                        out[i] = (in_angles[i] >> 2);
                    }
                    break;
                case EffectApplication.ROTATE_270:
                    out[i] = (in_angles[i] == 1) ? 8 : (in_angles[i] >> 1);
                    break;
            }
        }
        return out;
    }

    /**
     * Canvas width and height are swapped for 90 and 270 before the call; the engine result is
     * only logged.
     */
    public void setPaletImageData(int in_w, int in_h, int canvas_w, int canvas_h, int[] in_data) {
        int result = 0;
        int tmp_w, tmp_h;
        if (mRotate == ROTATE_0 || mRotate == ROTATE_180) {
            tmp_w = canvas_w;
            tmp_h = canvas_h;
        } else {
            tmp_w = canvas_h;
            tmp_h = canvas_w;
        }
        result = mMorphoEffectEngineJNI.setPaletImageData(in_w, in_h, tmp_w, tmp_h, in_data);
        LogFilter.d("ArtCamera ------ EffectApplication ", "setPaletImageData : ret = " + result);
    }

	public int saveEditPicture(String effect, String strPngPath, String strSavePath, Rect boundsrect, boolean isPng,
			boolean isSaveExif) {
		int result = 0;
		int rotate = 0;
		// Turns the flag into a quarter-turn count from 0 to 3; an unknown flag stays 0.
		switch(mRotate){
			case EffectApplication.ROTATE_0:
				rotate = 0;
				break;
			case EffectApplication.ROTATE_90:
				rotate = 1;
				break;
			case EffectApplication.ROTATE_180:
				rotate = 2;
				break;
			case EffectApplication.ROTATE_270:
				rotate = 3;
				break;
		}
		// boundsrect must not be null, since its fields are read here.
		int[] boundsrectint = { boundsrect.left, boundsrect.top, boundsrect.right, boundsrect.bottom };
		result = mMorphoEffectEngineJNI.saveEditPicture(effect, strPngPath, strSavePath, boundsrectint, rotate,
				(isPng) ? 1 : 0, (isSaveExif) ? 1 : 0);
		LogFilter.d("ArtCamera ------ EffectApplication ", "saveEditPicture : ret = " + result);
		return result;
	}

	// Objects
	public void deleteAllObjects() {
		// Clears the stored lists in place, so lists handed in through the save methods are
		// emptied for their callers too. The frame bitmap is recycled.
		mObjectOrder.clear();
		mStampArray.clear();
        mPenArray.clear();
        mTextArray.clear();
        mObjectOrderEdit.clear();
        deleteFrameBitmap();
    }

    public void saveStampObjects(ArrayList<ArtStamp> list) {
        // Stores the caller's list itself rather than a copy; passing null makes a later
        // deleteAllObjects throw.
        mStampArray = list;
    }

    public void savePenObjects(ArrayList<ArtPen> list) {
        mPenArray = list;
    }

    public void saveTextObjects(ArrayList<ArtText> list) {
        mTextArray = list;
    }

    public void saveOrderObjects(ArrayList<Integer> list) {
        mObjectOrder = list;
    }

    public void saveFrameBitmap(Bitmap bitmap) {
        // The previous bitmap is recycled first, so passing the bitmap already stored here would
        // store a recycled bitmap.
        deleteFrameBitmap();
        mFrameBitmap = bitmap;
    }

    public ArrayList<ArtStamp> getStampObjects() {
        return mStampArray;
    }

    public ArrayList<ArtPen> getPenObjects() {
        return mPenArray;
    }

    public ArrayList<ArtText> getTextObjects() {
        return mTextArray;
    }

    public void clearObjectOrderEdit() {
        mObjectOrderEdit.clear();
    }

    public void mergeObjectOrderEdit() {
        // A shallow clone, but Integer values cannot change, so the edit list is independent of
        // the live list; the cast is unchecked.
        mObjectOrderEdit = (ArrayList<Integer>) mObjectOrder.clone();
    }

    public ArrayList<Integer> getOrderObjects(boolean exitEdit) {
        // true returns the edit copy and false returns the live order.
        return exitEdit ? mObjectOrderEdit : mObjectOrder;
    }

    public Bitmap getFrameBitmap() {
        return mFrameBitmap;
    }

    public void deleteFrameBitmap(){
        if (mFrameBitmap != null) {
            // Anyone still holding this bitmap from getFrameBitmap now holds a recycled bitmap.
            mFrameBitmap.recycle();
            mFrameBitmap = null;
        }
    }

	/**
	 * Gets the available space at given path in kilobytes.
	 *
	 * @param path the path of disk
	 * @return available space in kilobytes
	 */
	public static float getAvailableSpace(String path) {
		StatFs stat = new StatFs(path);
		// The cast to long comes before the multiply so that large volumes do not overflow int;
		// for example, 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 bytes, which is
		// 4,000,000 KB.
		long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesAvailable / FILE_SIZE_KB;
    }

    public void setRotate(int rotate) {
	    // The value is not checked; it should be one of the ROTATE_ flags.
	    mRotate = rotate;
    }

    /*
     * Change the shooting orientation
     * 1->8->4->2
     */
    public void changeRotate() {
	    // Each call steps back one quarter turn: 0 to 270, to 180, to 90, and then back to 0. Any
	    // other value is left unchanged.
	    switch(mRotate){
            case EffectApplication.ROTATE_0:
                mRotate = EffectApplication.ROTATE_270;
                break;
            case EffectApplication.ROTATE_90:
                mRotate = EffectApplication.ROTATE_0;
                break;
            case EffectApplication.ROTATE_180:
                mRotate = EffectApplication.ROTATE_90;
                break;
            case EffectApplication.ROTATE_270:
                mRotate = EffectApplication.ROTATE_180;
                break;
	    }
    }

    public int getRotate() {
        return mRotate;
    }

    public String getEffectName() {
        return mEffectName;
    }

    public void saveEffectBitmap(Bitmap bitmap) {
        // Stores the result of Bitmap.createBitmap(bitmap) rather than the argument; the bitmap
        // held before is not recycled.
        mEffectBitmap = Bitmap.createBitmap(bitmap);
    }
    public Bitmap getEffectBitmap() {
        return mEffectBitmap;
    }
}
