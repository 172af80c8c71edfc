/*
 * Holds int option values for scanner settings and a table of supported paper sizes; ScanParam
 * takes its pixel format, option control and gamma defaults from here.
 */
package jp.co.ralsanor.mypocket.scan;

public class ScanDefines
{
	// Boolean
	public static final int FALSE = 0;
	public static final int TRUE = 1;

	/* Mechanical Features of Scanner */
	public static final int ESCAN_NUM_OF_RESOLUTIONS = 64;

	/**
	 * Sizes are in millimetres, with Letter converted from inches: 8.5 × 25.4 = 215.9 and 11 ×
	 * 25.4 = 279.4.
	 */
	public static class ScanMediaSize
	{
		/**
		 * mId is not the array index (A4 has id 0 but is the third entry), so find a size by
		 * matching mId; ScanParam's default nPaperSizeId of 0 matches the A4 entry.
		 */
		public int	mId;			//ESCAN_MEDIA_SIZE_
		public float mWidth;			//幅
		public float mHeight;		//高さ
		public String mDescription;		//このサイズの説明

		public ScanMediaSize(int id, float width, float height, String description)
		{
			mId = id;
			mWidth = width;
			mHeight = height;
			mDescription = description;
		}
	}

	/* ESCAN_MEDIA_SIZE  Driver直に使うもののみ */
	public static final ScanMediaSize[] SCAN_MEDIA_SIZES = new ScanMediaSize[]
	{
		new ScanMediaSize(5, 182, 257, "B5 182 × 257 mm"),
		new ScanMediaSize(1, 215.9F, 279.4F, "Letter 8 1/2 × 11 in"),
		new ScanMediaSize(0, 210, 297, "A4 210 × 297 mm"),

		new ScanMediaSize(63, 257, 364, "B4 257 × 364 mm"),
		new ScanMediaSize(62, 297, 420, "A3 297 × 420 mm"),
	};

	/* Scanner Status */
	public static final int ESCAN_SCANNER_STATUS_IDLE										= 0;
	public static final int ESCAN_SCANNER_STATUS_SCANNING									= 1;
	public static final int ESCAN_SCANNER_STATUS_WARMUP									= 2;
	public static final int ESCAN_SCANNER_STATUS_BUSY										= 3;
	public static final int ESCAN_SCANNER_STATUS_CANCELING								= 4;
	public static final int ESCAN_SCANNER_STATUS_ERROR									= 5;

	/* PixelFormat */
	public static final int ESCAN_PIXELFORMAT_RGB											= 0;
	public static final int ESCAN_PIXELFORMAT_BGR											= 1;
	public static final int ESCAN_PIXELFORMAT_GRAYSCALE									= 2;
	public static final int ESCAN_PIXELFORMAT_MONOCHROME									= 3;

	/* Option Control */
	public static final int ESCAN_OPTIONCONTROL_NONE										= 0;
	public static final int ESCAN_OPTIONCONTROL_ADF										= 1;
	public static final int ESCAN_OPTIONCONTROL_ADF_DUPLEX								= 2;

	/* Gamma */
	public static final int ESCAN_GAMMA_1_0												= 0;
	/**
	 * The value 1 is a selector, not the gamma itself; ScanParam uses it as its default.
	 */
	public static final int ESCAN_GAMMA_1_8												= 1;

	/* Speed */
	public static final int ESCAN_SPEED_NORMAL												= 0;
	public static final int ESCAN_SPEED_HIGH												= 1;
}
