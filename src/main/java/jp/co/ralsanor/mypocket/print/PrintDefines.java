/*
 * Millimetre sizes of the media the print driver takes. Look an entry up by its mId, not by its
 * position in MEDIA_SIZES.
 */
package jp.co.ralsanor.mypocket.print;

public class PrintDefines
{
	/**
	 * Sizes are in millimetres. mId is the driver's size ID, the index of PsValue.PRINT_MEDIA_SIZE.
	 */
	public static class PrintMediaSize
	{
		public int	mId;
		public float mWidth;
		public float mHeight;

		public PrintMediaSize(int id, float width, float height)
		{
			mId = id;
			mWidth = width;
			mHeight = height;
		}
	}

	/**
	 * The ids are not contiguous (0 to 5, then 15, 16, 28, 62, 63). MEDIA_SIZES[6] has mId 15, so
	 * an array index is not a driver size ID.
	 */
	public static final PrintMediaSize[] MEDIA_SIZES = new PrintMediaSize[]
	{
		new PrintMediaSize(0, 210, 297),
		new PrintMediaSize(1, 215.9F, 279.4F),
		new PrintMediaSize(2, 215.9F, 355.6F),
		new PrintMediaSize(3, 148, 210),
		new PrintMediaSize(4, 105, 148),
		new PrintMediaSize(5, 182, 257),
		new PrintMediaSize(15, 89, 127),
		new PrintMediaSize(16, 100, 148),
		new PrintMediaSize(28, 127, 178),
		new PrintMediaSize(62, 297, 420),
		new PrintMediaSize(63, 257, 364),
	};
}
