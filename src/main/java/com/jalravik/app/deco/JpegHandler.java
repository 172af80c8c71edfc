/*
 * Static helpers that save images as JPEG files, build a file Uri for a saved file and produce a
 * timestamp string. Paths are formed by plain concatenation of directory and file name, so the
 * directory must end with a separator.
 */
package com.jalravik.app.deco;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public final class JpegHandler {
	
	private final static int CONTENT_VALUE_NUMBER = 7;
	
	private JpegHandler() {
	}

	/**
	 * Writes the bytes as given, without checking that they are JPEG data, and overwrites any
	 * existing file.
	 */
	public static void saveAsJpeg( byte []img_buf, String strDirPath, String strFileName)  throws Exception {
        FileOutputStream fos = new FileOutputStream(strDirPath + strFileName);
		try {
			fos.write(img_buf);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Compresses the whole image in memory first and then writes it; quality is passed to
	 * Bitmap.compress, which accepts 0 to 100.
	 */
	public static void saveAsJpeg( Bitmap bmp, String strDirPath, String strFileName, int quality ) throws IOException {
		// 圧縮した画像を保持するByteArrayOutputStream
		ByteArrayOutputStream byte_os = new ByteArrayOutputStream();
		// 画像を圧縮する Bitmap.CompressFormat.PNGとすれば、PNGフォーマットになる
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, byte_os);
		byte_os.flush();
		// 圧縮した画像を取得
		byte[] jpegByteArray = byte_os.toByteArray();
		byte_os.close();
		
		
		// ファイルに書き込む
		FileOutputStream fos = new FileOutputStream(strDirPath + strFileName);
		try {
			fos.write(jpegByteArray, 0, jpegByteArray.length );
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Returns a file Uri for the given JPEG file.
	 * 
	 * @param contentResolver unused
	 * @param strDirPath directory path
	 * @param strFileName file name
	 * @return file Uri
	 */
	public static  Uri  addJpegFileToGallery(ContentResolver contentResolver, String strDirPath, String strFileName ) {
		// Only wraps the path in a Uri; nothing is inserted into the media store.
		String path = strDirPath + strFileName;
		File tmpFile = new File(path);
		return Uri.fromFile(tmpFile);
		
	}

	/**
	 * Returns local time as the year followed by two-digit month, day, hour (24-hour), minute and
	 * second, with no separators. The month gets +1 because Calendar months start at 0.
	 */
	public static String  getCurrentDate()
	{
		Calendar calender = Calendar.getInstance();
		String strCurrentDate = new String();
		strCurrentDate =  String.format("%d%02d%02d%02d%02d%02d",
				calender.get( Calendar.YEAR ), 
				calender.get( Calendar.MONTH ) + 1,
				calender.get( Calendar.DATE ),
				calender.get( Calendar.HOUR_OF_DAY ),
				calender.get( Calendar.MINUTE ),
				calender.get( Calendar.SECOND ) );
		return strCurrentDate;
		
	}
	
}
