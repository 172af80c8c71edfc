/*
 * Builds a horizontal menu bar for choosing a text style: it inflates keyboard_menu into itself,
 * then fills one row with font sample tiles and another with solid color swatches. During
 * construction, init first unpacks font files from zipped assets into app storage and loads them
 * as typefaces, then renders each tile into its own bitmap. Each tile's view id is its index. The
 * click handlers use that index to look up the typeface, mask filter, label or color tables, move
 * the highlight frame and report the combined selection to the registered OnSelectTextListener.
 * The mode-change and undo buttons simply forward to the same listener.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HorizontalMenuText extends LinearLayout
{

    /**
     * Color for each swatch, indexed by swatch position; its 28 entries match COLOR_ITEM_NUM, and
     * index 0 is the initial color.
     */
    private static final int[] mColorTable = {
        -1, -1123148, -483794, -2016396, -6128713,
        -10841175, -12473957, -8355452, -9890, -957919,
        -3265974, -5683814, -13197094, -9982908, -16711423,
        -7179941, -4039367, -5431517, -8900462, -14921566,
        -16154560, -737089, -671579, -66119, -1970758,
        -4399685, -4595465, -4673580};

    /**
     * Label reported through onSelectText for the font at the same index; index 0 is the initial
     * value.
     */
    private static final String[] mFontLogTable = {
        "1", "2", "3", "4"
    };

    /**
     * Shared by all instances and not final: init lowers it to 0 when the fonts cannot be
     * extracted. The per-instance highlight array below is sized from its value at construction time.
     */
    public static int FONT_ITEM_NUM = 4;
    /**
     * Sample string drawn on every font tile so each typeface can be previewed.
     */
    public static final String FONT_ITEM_TEXT = "あAa1";

    public static final int COLOR_ITEM_NUM = 28;

    private OnSelectTextListener mListener = null;

    private int mFontItemWidth;
    private int mFontItemHeight;
    private int mFontSize;

    private int mColorItemWidth;
    private int mColorItemHeight;

    /**
     * Highlight overlays, one per tile; at most one per row is visible at a time, tracked by
     * mPreSelectedFont and mPreSelectedColor.
     */
    private ItemFrame[] mFontHilightFrames = new ItemFrame[FONT_ITEM_NUM];
    private ItemFrame[] mColorHilightFrames = new ItemFrame[COLOR_ITEM_NUM];

    private ItemFrame mPreSelectedFont = null;
    private ItemFrame mPreSelectedColor = null;

    private int mColor;
    private Typeface mTypeface;
    private MaskFilter mMaskFilter;

    /**
     * Parallel tables indexed by font tile id; init sets every mask filter to null.
     */
    private Typeface[] mTypefaceTable = new Typeface[TTF_FONT_ZIPFILE_LIST.length];
    private MaskFilter[] mMaskFilterTable = new MaskFilter[TTF_FONT_ZIPFILE_LIST.length];
    private String mFontLogText;

    /**
     * Zipped font assets; the extracted path of the i-th archive goes into mFontPathTable[i] and
     * becomes typeface i.
     */
    private static final String[] TTF_FONT_ZIPFILE_LIST =
    {
        "nagurip.zip",
        "PermanentMarker.zip",
        "Quicksand-Light.zip",
        "sazanami-gothic.zip",
    };

    private String[] mFontPathTable = new String[TTF_FONT_ZIPFILE_LIST.length];

    /**
     * Blank transparent template whose copies become the tile bitmaps; text_image and color_image
     * keep only the most recent copy.
     */
    private Bitmap mTransParentImage = null;
    private Bitmap color_image = null;
    private Bitmap text_image = null;

    private Context mContext;

    /**
     * One listener instance serves all tiles of the same kind, and it tells the tiles apart by
     * view id.
     */
    private OnChangeMode mOnChangeMode = new OnChangeMode();
    private OnUndo mOnUndo = new OnUndo();
    private OnClickFontItem mOnClickFontItem = new OnClickFontItem();
    private OnClickColorItem mOnClickColorItem = new OnClickColorItem();

    /**
     * Callbacks from the menu; onSelectText always carries the full current color, typeface, mask
     * filter and label, whether the font or the color changed.
     */
    public interface OnSelectTextListener
    {
        public abstract void onChangeMode();
        public abstract void onUndo();
        public abstract void onSelectText(View v, int color, Typeface typeface, MaskFilter maskFilter, String fontLogText);
    }

    public HorizontalMenuText(Context context)
    {
        super(context);
        mContext = context;
        init();
    }

    public HorizontalMenuText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Sizes are dp converted to pixels; at density 2, for example, tiles are 80x80 px and the
     * sample text is 24 px. Extraction runs before any typeface is loaded because createFromFile
     * needs the paths it fills in.
     */
    private void init()
    {
        final float tmpDensity = getContext().getResources().getDisplayMetrics().density;
        mFontItemWidth = (int)(40 * tmpDensity);
        mFontItemHeight = (int)(40 * tmpDensity);
        mFontSize = (int) (12 * tmpDensity);

        mColorItemWidth = (int)(40 * tmpDensity);
        mColorItemHeight = (int)(40 * tmpDensity);

        // On failure the shared count drops to zero, so no font tiles are built for this instance
        // or for any later one.
        if (!thawZipFile()) {
            FONT_ITEM_NUM = 0;
        }

        LinearLayout ll_keyboard = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.keyboard_menu, this);
        LinearLayout keyboard_layout = (LinearLayout)ll_keyboard.findViewById(R.id.layout_keyboard_font);
        LinearLayout color_layout = (LinearLayout)ll_keyboard.findViewById(R.id.layout_keyboard_color);

        int i=0;
        //Font type
        Typeface[] typefaceTable = mTypefaceTable;
        MaskFilter[] maskFilterTable = mMaskFilterTable;
        // When the fonts were extracted, all four typefaces are loaded in index order to match
        // tile ids 0 to 3. Otherwise only slot 0 gets the default typeface, which still serves as
        // the initial selection even though no font tile exists.
        if (FONT_ITEM_NUM > i) {
            typefaceTable[i] = Typeface.createFromFile(mFontPathTable[0]);
            maskFilterTable[i++] = null;
            typefaceTable[i] = Typeface.createFromFile(mFontPathTable[1]);
            maskFilterTable[i++] = null;
            typefaceTable[i] = Typeface.createFromFile(mFontPathTable[2]);
            maskFilterTable[i++] = null;
            typefaceTable[i] = Typeface.createFromFile(mFontPathTable[3]);
            maskFilterTable[i++] = null;
        }
        else {
            typefaceTable[i] = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            maskFilterTable[i++] = null;
        }

        mTypeface = mTypefaceTable[0];
        mMaskFilter = mMaskFilterTable[0];

        if (text_image != null) {
            text_image.recycle();
            text_image = null;
        }

        if (color_image != null) {
            color_image.recycle();
            color_image = null;
        }

        if (mTransParentImage != null) {
            mTransParentImage.recycle();
            mTransParentImage = null;
        }

        ll_keyboard.findViewById(R.id.keyboard_change_pen).setOnClickListener(mOnChangeMode);
        ll_keyboard.findViewById(R.id.keyboard_undo).setOnClickListener(mOnUndo);

        // This template is sized for font tiles; it is replaced by a color-sized one before the
        // swatches are built.
        mTransParentImage = Bitmap.createBitmap(mFontItemWidth, mFontItemHeight, Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(mTransParentImage);
        tmpCanvas.drawColor(Color.TRANSPARENT);

        // The tile index doubles as the view id, so the click handlers can index the tables with
        // getId.
        for (i = 0; i < FONT_ITEM_NUM; ++i) {
            initFontView(i, keyboard_layout, i);
        }

        mTransParentImage.recycle();
        mTransParentImage = null;
        mTransParentImage = Bitmap.createBitmap(mColorItemWidth, mColorItemHeight, Bitmap.Config.ARGB_8888);
        tmpCanvas = new Canvas(mTransParentImage);
        tmpCanvas.drawColor(Color.TRANSPARENT);

        for (i = 0; i < COLOR_ITEM_NUM; ++i) {
            initColorView(i, color_layout, i);
        }

        // The initial selection matches the tiles that initFontView and initColorView highlight at
        // index 0.
        mColor = mColorTable[0];
        mFontLogText = mFontLogTable[0];
    }

    /**
     * Builds a FrameLayout that holds the sample image with the full-size highlight frame layered
     * above it, then draws the sample text into a fresh bitmap.
     */
    private void initFontView(int item_index, LinearLayout parent, int res_id)
    {
        ImageView frameImageTest = new ImageView(mContext);
        FrameLayout frame = new FrameLayout(mContext);
        frame.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        frame.setId(res_id);
        frame.setOnClickListener(mOnClickFontItem);

        frame.addView(frameImageTest);
        mFontHilightFrames[item_index] = new ItemFrame(mContext);
        mFontHilightFrames[item_index].setLayoutParams(new FrameLayout.LayoutParams(mFontItemWidth, mFontItemHeight));
        frame.addView(mFontHilightFrames[item_index]);

        //Shadow margin
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mFontItemWidth - 10, mFontItemHeight - 10);
        params.gravity = Gravity.CENTER;
        frameImageTest.setLayoutParams(params);

        Paint paint = new Paint();
        // Each tile gets its own mutable copy, so drawing on it leaves the template blank for the
        // next tile.
        text_image = mTransParentImage.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(text_image);

        paint.setColor(Color.WHITE);

        paint.setMaskFilter(null);
        paint.setTextSize(this.mFontSize);

        paint.setTypeface(mTypefaceTable[item_index]);

        paint.setMaskFilter(mMaskFilterTable[item_index]);

        Paint.FontMetrics met = paint.getFontMetrics();

        // Horizontal center print pos
        int font_width = (int) paint.measureText(FONT_ITEM_TEXT);
        // x centers the measured text width; for example, an 80 px bitmap and 50 px of text give x
        // = (80 - 50) / 2 = 15. The baseline sits at the vertical middle plus the font's bottom
        // metric.
        canvas.drawText(FONT_ITEM_TEXT,
                (text_image.getWidth() - font_width) / 2,
                (text_image.getHeight() / 2) + met.bottom, paint);

        frameImageTest.setImageBitmap(text_image);
        frameImageTest.setScaleType(ImageView.ScaleType.FIT_XY);

        // Only the first tile starts highlighted, which matches the initial typeface chosen in
        // init.
        if (item_index == 0) {
            mPreSelectedFont = mFontHilightFrames[item_index];
            mFontHilightFrames[item_index].setVisibility(VISIBLE);
        }
        else {
            mFontHilightFrames[item_index].setVisibility(INVISIBLE);
        }

        parent.addView(frame);
    }

    /**
     * Same layout as initFontView, but the image is a solid fill of the swatch color from
     * mColorTable.
     */
    private void initColorView(int item_index, LinearLayout parent, int res_id)
    {
        ImageView frameImageTest = new ImageView(mContext);
        FrameLayout frame = new FrameLayout(mContext);
        frame.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        frame.setId(res_id);
        frame.setOnClickListener(mOnClickColorItem);

        frame.addView(frameImageTest);

        //Shadow margin
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mColorItemWidth - 10, mColorItemHeight - 10);
        params.gravity = Gravity.CENTER;
        frameImageTest.setLayoutParams(params);

        mColorHilightFrames[item_index] = new ItemFrame(mContext);
        mColorHilightFrames[item_index].setLayoutParams(new FrameLayout.LayoutParams(mColorItemWidth, mColorItemHeight));
        frame.addView(mColorHilightFrames[item_index]);

        Paint tPaint = new Paint();
        tPaint.setColor(mColorTable[item_index]);
        tPaint.setStyle(Paint.Style.FILL);

        color_image = mTransParentImage.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(color_image);
        // The rectangle uses the width for both sides, relying on the color tiles being square.
        Rect mRect = new Rect(0, 0, mColorItemWidth, mColorItemWidth);
        canvas.drawRect(mRect, tPaint);

        frameImageTest.setImageBitmap(color_image);
        frameImageTest.setScaleType(ImageView.ScaleType.FIT_XY);

        if (item_index == 0) {
            mPreSelectedColor = mColorHilightFrames[item_index];
            mColorHilightFrames[item_index].setVisibility(VISIBLE);
        }
        else {
            mColorHilightFrames[item_index].setVisibility(INVISIBLE);
        }

        parent.addView(frame);
    }

    private void notifyOnChangeMode()
    {
        if (mListener != null) {
            mListener.onChangeMode();
        }
    }

    private void notifyOnUndo()
    {
        if (mListener != null) {
            mListener.onUndo();
        }
    }

    /**
     * Passes this menu as the source view; nothing is sent when no listener is set.
     */
    private void notifyOnClick(int color, Typeface type_face, MaskFilter mask_filter, String fontLogText)
    {
        if (mListener != null) {
            mListener.onSelectText(this, color, type_face, mask_filter, fontLogText);
        }
    }

    /**
     * Hides the previous highlight before showing the clicked one, so only one font tile is
     * highlighted; the current color is kept and sent along with the new font.
     */
    private class OnClickFontItem implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            if (mPreSelectedFont != null) {
                mPreSelectedFont.setVisibility(View.INVISIBLE);
            }

            mFontHilightFrames[v.getId()].setVisibility(View.VISIBLE);
            mPreSelectedFont = mFontHilightFrames[v.getId()];

            mTypeface = mTypefaceTable[v.getId()];
            mMaskFilter = mMaskFilterTable[v.getId()];
            mFontLogText = mFontLogTable[v.getId()];

            notifyOnClick(mColor, mTypeface, mMaskFilter, mFontLogText);
        }
    }

    /**
     * Works like the font handler but updates only the color, leaving the font fields unchanged.
     */
    private class OnClickColorItem implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            if (mPreSelectedColor != null) {
                mPreSelectedColor.setVisibility(View.INVISIBLE);
            }

            mColorHilightFrames[v.getId()].setVisibility(View.VISIBLE);
            mPreSelectedColor = mColorHilightFrames[v.getId()];
            mColor = mColorTable[v.getId()];

            notifyOnClick(mColor, mTypeface, mMaskFilter, mFontLogText);
        }
    }

    private class OnUndo implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            notifyOnUndo();
        }
    }

    private class OnChangeMode implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            notifyOnChangeMode();
        }
    }

    /**
     * Replaces any previous listener; passing null stops all notifications.
     */
    public void setListener(OnSelectTextListener Listener)
    {
        mListener = Listener;
    }

    public int getColor(){
        return mColor;
    }

    public Typeface getTypeface(){
        return mTypeface;
    }

    public MaskFilter getMaskFilter(){
        return mMaskFilter;
    }

    public String getFontLogText() {
        return mFontLogText;
    }

    /**
     * Recycles only the bitmaps these fields still reference: the last font and color tile images
     * and the color-sized template. The fields are nulled, so a repeated call does nothing.
     */
    public void release(){

        if (text_image != null) {
            text_image.recycle();
            text_image = null;
        }

        if (color_image != null) {
            color_image.recycle();
            color_image = null;
        }

        if (mTransParentImage != null) {
            mTransParentImage.recycle();
            mTransParentImage = null;
        }
    }

    /**
     * Returns true only if every archive yields a font path. Any exception, including the null
     * entry of an archive with no entries, ends the loop and returns false.
     */
    private boolean thawZipFile()
    {
        boolean BRet = false;

        try {
            for (int i = 0; i < TTF_FONT_ZIPFILE_LIST.length; ++i) {
                AssetManager am = mContext.getAssets();
                //ストリームを生成して、ZIPストリームを開く
                InputStream is = am.open(TTF_FONT_ZIPFILE_LIST[i],AssetManager.ACCESS_STREAMING);
                ZipInputStream zis = new ZipInputStream(is);
                // Only the first entry of each archive is extracted
                ZipEntry ze = zis.getNextEntry();
                // The destination is the app's files directory plus the entry name; a file left by
                // an earlier run is reused without checking its content.
                String retStr = mContext.getFilesDir().toString() + "/" + ze.getName();
                File file = new File(retStr);
                if(file.exists()){
                    mFontPathTable[i] = retStr;
                    zis.closeEntry();
                    zis.close();
                }
                else{
                    // Writes a temporary file (overwriting any partial one) that is renamed once
                    // complete. The stream is copied in 10000-byte chunks until read returns -1 at
                    // the end of the entry.
                    File tmpFile = new File(retStr + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmpFile,false);
                    byte[]    buf = new byte[10000];
                    while(true){
                        //バッファにファイルをセット
                        int size = zis.read( buf, 0, buf.length );
                        if(size <= -1){
                            //ファイルがなくなったらループを抜ける
                            break;
                        }

                        //ファイルの出力をする
                        fos.write( buf, 0, size );

                    }

                    //ストリームを閉じる
                    fos.close();
                    zis.closeEntry();
                    zis.close();
                    // Renaming only after the full write means an interrupted copy never leaves a
                    // file at the final path that the exists check would accept.
                    if (!tmpFile.renameTo(file)) {
                        throw new IOException();
                    }
                    mFontPathTable[i] = retStr;
                }
            }
            BRet = true;
            return BRet;

        } catch (Exception e) {
            return BRet;
        }
    }
}
