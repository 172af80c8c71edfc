/*
 * Java side of a native effect engine. A static block loads one of two native libraries, and the
 * constructor asks native code for an engine handle that it keeps in an int field. Every other
 * member is a native method returning an int, and the ForEclair variants take no Bitmap
 * parameters, passing pixel data in int arrays instead. A failed library load is only logged, so
 * the first native call, createNativeObject in the constructor, then throws UnsatisfiedLinkError.
 */
package com.jalravik.app.deco;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Java serialization writes only the int handle, not any native state behind it.
 */
public class MorphoEffectEngineJNI implements Serializable {
	// エフェクトエンジンのハンドラ（ネイティブコードとの連動に使用される）
	private int mEffectEngineHandler;
	
	static {
		// ライブラリのロード
		try{
			// Selects the library name from DeviceHelper.checkIsEclair(); System.loadLibrary maps
			// either name to the platform's lib<name>.so.
			if (DeviceHelper.checkIsEclair()) {
				// Android2.1(Eclair)？
				System.loadLibrary("morpho_effect_library_forEclair");
			}
			else {
				System.loadLibrary("morpho_effect_library");
			}
		}
		catch(UnsatisfiedLinkError e){
			// The error is logged and swallowed here, so class initialization still completes.
			LogFilter.e("MorphoEffectEngineJNI", e.getMessage());
			LogFilter.e("MorphoEffectEngineJNI", "can't loadLibrary");
		}
	}
	
	/**
	 * コンストラクタ
	 */
	public MorphoEffectEngineJNI() {
		// EngineJNIクラスのハンドラ生成
		final int ret = createNativeObject();
		mEffectEngineHandler = ret;
		
		LogFilter.d("MorphoEffectEngineJNI", "createNativeObject ret = " + ret);
		
		// A zero handle is logged but not thrown, so the object is built either way.
		if(mEffectEngineHandler == 0){
			LogFilter.e("MorphoEffectEngineJNI", "Can't allocate native object");
		}
	}
	
	/**
	 * ネイティブオブジェクトを生成する
	 * @return EngineJNIクラスのハンドラ
	 */
	public final native int createNativeObject();
	
	public final native int initialize(String fileNameBE, int width, int height);
	public final native int getFaceRectForEclair(int[] info, int stride,
	        int format, int[] rect_X, int[] rect_Y, int[] rect_width, int rectLen);
	public final native int getFaceRect
		(String fileName, int[] rect_X, int[] rect_Y, int[] rect_width, int rectLen,
				int processOption);
	public final native int setPaletImageData(int w, int h, int stride, int format, int[] buf);
	public final native int doEffectPictureForEclair(int[] outBuf);
	public final native int doEffectPicture(int[] outBuf, Bitmap outBmp);
	public final native int setEffectParam(String name, int[] value);
	public final native int getEffectParam(String name, int[] value);
	public final native int finish();
	public final native int getImageInfo (String fileName, int[] info, int processOption);
	public final native int getFaceRect(Bitmap inBmp,  int[] rect_X, int[] rect_Y, int[] rect_width, int rectLen);

	public final native int decodePngForEclair
		(String fileName, int[] decodedImg, int imgWidth, int imgHeight, int[] info, int processOption);
	public final native int decodePng(String fileName, Bitmap outBmp, int[] info, int processOption);
	public final native int setFaceEffectParam(int[] baseFaceNo, int baseFaceNoLen, int[] faceNum, int[] totalFaceNum);

	public final native int prepareEffect (int effectID, int dataType, String dataAddr, int[] info, int infoSize,
			int mode, int[] orig_rect_width, int orig_rect_heightLen, int[] output_rect_width, int[] output_rect_height);	

	public final native int decodeAndGetFaceRectForEclair(
			String fileName, int[] img, int imgWidth, int imgHeight,
            int[] rect_X, int[] rect_Y, int[] rect_width, int[] rect_height,
            int dest_rect_heightLen, int GetfaceRectOptionFlgs);
	
	public final native int decodeAndGetFaceRect(
			String fileName, Bitmap output, int[] rect_X, int[] rect_Y,
            int[] rect_width, int[] rect_height,  int destRectNum,int GetfaceRectOptionFlgs);
	
	public final native int saveEditPicture (String pathFrom, String pathTo, String path3, int[] specialInfo, int size, int jpegQuality, int gifFrames);
}
