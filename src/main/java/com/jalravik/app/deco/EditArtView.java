/*
 * Runs a touch-driven decoration editor. The outer FrameLayout stacks a SurfaceView-based Editor
 * under a LayoutEditor overlay and forwards the overlay's move, scale, rotate and flip callbacks
 * to the Editor. The Editor turns touches into stamp, pen-stroke and text objects kept in three
 * per-type lists, plus an order list of type codes (1 stamp, 2 pen, 3 text) that records creation
 * order; the nth code of a type matches the nth entry of that type's list. Drawing keeps the base
 * photo and all objects except the newest in an offscreen bitmap, then paints the newest object,
 * the frame and the overlay images straight onto the surface. init must run before any call that
 * reaches mEditor.
 */
package com.jalravik.app.deco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalravik.app.artobjects.ArtPen;
import com.jalravik.app.artobjects.ArtStamp;
import com.jalravik.app.artobjects.ArtStampInfo;
import com.jalravik.app.artobjects.ArtText;
import com.jalravik.app.deco.actionlog.DecoLogManager;

import java.util.ArrayList;

/**
 * Acts as the LayoutEditor's listener. Both callbacks only forward to mEditor, which stays null
 * until init has run, so the overlay must not report changes earlier.
 */
public class EditArtView extends FrameLayout implements LayoutEditor.OnLayoutChangedListener {

    // スタンプ編集時の拡大縮小の最小・最大値
    private final float STAMP_MIN_SCALE = 0.5f;
    /**
     * Passed to the LayoutEditor when a stamp's finger-up starts layout editing, so a placed stamp
     * can shrink to half or grow to ten times its drawn size.
     */
    private final float STAMP_MAX_SCALE = 10.0f;

    private Activity mParent;
    private boolean mSelect;
    private Rect mRect;
    private float mSize_adjust_value;

    public Editor mEditor;
    private LayoutEditor mLayoutEditor;

    /**
     * Only stores the arguments for init; no child view exists until init is called. The view
     * itself is built on the application context, while the Editor's dialog is built on the
     * Activity.
     */
    public EditArtView(Activity parent, boolean select, Rect r, float size_adjust_value)
    {
        super(parent.getApplicationContext());
        mParent = parent;
        mSelect = select;
        mRect = r;
        mSize_adjust_value = size_adjust_value;

    }

    public void onLayoutChanged(LayoutEditor.LayoutInfo base, LayoutEditor.LayoutInfo cur, Rect RegionRect, Rect HandleRect, Rect InvertBtnRect)
    {
        mEditor.onLayoutChanged(base, cur, RegionRect, HandleRect, InvertBtnRect);
    }
    public void onInvertHorizontal()
    {
        mEditor.onInvertHorizontal();
    }

    /**
     * Builds the drawing view and the overlay, both filling this layout. Because the Editor is
     * added first, the LayoutEditor sits above it in drawing order.
     */
    public void init(Handler handler)
    {
        /**************************************************/
        /* Create Edit View                               */
        /**************************************************/
        mEditor = new EditArtView.Editor(mParent, mSelect, mRect, mSize_adjust_value);
        mEditor.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        /**************************************************/
        /* Create Layout Editor                           */
        /**************************************************/
        mLayoutEditor = new LayoutEditor(mParent);
        mLayoutEditor.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        /**************************************************/
        /* Associate Edit View and Layout Editor          */
        /**************************************************/
        addView(mEditor);
        addView(mLayoutEditor);
        // The overlay starts idle; the Editor calls startEdit itself after a stamp is dropped or a
        // text is confirmed.
        mLayoutEditor.stopEdit();
        mLayoutEditor.setListener(this);
        // The handler receives the two error message codes that onTouchEvent sends when drawing
        // fails.
        mEditor.setHandler(handler);
    }

    //=========================================================================================
    //  概要： ペイントの描画コントロールを行うViewクラス
    //=========================================================================================
    class Editor extends SurfaceView implements SurfaceHolder.Callback {
        /*-----------------------------------------------*/
        /* 定数宣言                                       */
        /*-----------------------------------------------*/
        // スタンプオブジェクトの連続置きの最大数
        private final static int CONTINUITY_STAMP_MAX = 30;

        // 文字入力の最大数
        private final static int TEXT_MAX_LENGTH = 20;

        // フレームワークのMsg
        private final static int HANDLER_MSG_11 = 11;
        private final static int HANDLER_MSG_12 = 12;

        private static final int ARRAY_MAX_SIZE = 100;             // エフェクト種別毎の配列の最大数

        /*-----------------------------------------------*/
        /* 変数宣言                                       */
        /*-----------------------------------------------*/
        private SurfaceHolder mHolder;

        /**
         * Painted under every object when mUseBitmap is set, and skipped once it has been
         * recycled.
         */
        private Bitmap mBasePhoto;

        /**
         * Set on ACTION_DOWN when a new object is started and cleared when that object is
         * finished, so MOVE and UP only act on a gesture that created an object. While set, doDraw
         * draws the cache without bitmap filtering and widens the clip for the newest object.
         */
        private boolean mPaintingFlag = false;
        private Handler mHandler = null;

        /**
         * Cache holding the cleared background, the base photo and every object except the newest.
         * It is fully repainted only when mDrawAllObjects is set; otherwise each new ACTION_DOWN
         * adds the previous newest object to it through drawLastObject.
         */
        private Bitmap mOffScreenBitmap = null;
        private Canvas mOffScreenCanvas = null;

        /**
         * Tool for the next touch, using the same codes as mObjectOrder: 1 stamp, 2 pen, 3 text;
         * any other value makes a touch create nothing.
         */
        private int mEditObject;              // 選択された描画アイテム
        private int mObjectSize;              // 色は指定ないが、文字サイズもこの変数を使う。
        private int mPenColor;
        private MaskFilter mPenMaskFilter;
        private Typeface mStringTypeface;
        private MaskFilter mStringMaskFilter;
        private ArtStampInfo mStampInfo = new ArtStampInfo();
        private boolean mSelectObject;

        private String mFontLogText;
        private float mSizeAdjustValue;
        private int mStringColor;
        /**
         * Full surface bounds from surfaceChanged. Used as the clip while an object is being drawn
         * or edited, so the newest object and the overlay images can reach past mRect.
         */
        private Rect mCanvasRect;

        // 選択オブジェクトに対する配列
        private ArrayList<ArtStamp> mStampArray;
        /**
         * Each list is read in step with mObjectOrder: walking the order with one cursor per type
         * gives the matching entry, and the newest object of a type is the last element of its
         * list.
         */
        private ArrayList<ArtPen> mPenArray;
        private ArrayList<ArtText> mTextArray;

        // 選択されたオブジェクトを順序に対する配列
        private ArrayList<Integer> mObjectOrder;

        // ペイント対象のオブジェクトをセットする変数
        private ArtStamp mArtStamp;
        private ArtPen mArtPen;
        private ArtText mArtText;

        // ベースフォトを描画するか否か
        private boolean mUseBitmap;

        /**
         * Count of positions recorded in the current stamp drag, starting at 1 on ACTION_DOWN.
         * Interpolation stops once it reaches CONTINUITY_STAMP_MAX - 1, which is 29.
         */
        private int mContinuityStampNum;

        /**
         * Previous sample of the pen stroke or text drag. For pens it is the quadTo control point,
         * so each segment ends at the midpoint between the last two samples.
         */
        private int mX2, mY2;
        private String mString;

        // レイアウトエディタのハンドル
        private Bitmap mHandleBitmap = null;
        private Bitmap mRegionBitmap = null;
        private Bitmap mInvertBtnBitmap_off = null;
        private Bitmap mInvertBtnBitmap_on = null;
        /**
         * Overlay rectangles last passed to doDraw. The no-argument doDraw reuses them, and
         * passing nulls removes the overlay images from the screen.
         */
        private Rect mHandleRect = null;
        private Rect mRegionRect = null;
        private Rect mInvertRect = null;
        /**
         * Chooses which invert button image doDraw shows. onInvertHorizontal toggles it and
         * startLayoutEdit resets it to false.
         */
        private boolean mIsInvert = false;

        /**
         * Object count recorded by setUndoPoint; undoEdit does not remove objects below this
         * count.
         */
        private int mUndoPoint;

        /**
         * When set, the next doDraw that gets a canvas clears and repaints the whole offscreen
         * cache; it is cleared only after a frame is posted.
         */
        private boolean mDrawAllObjects;
        /**
         * Set by the constructor and by setRect, so the next doDraw replaces the clip of both
         * canvases with mRect instead of intersecting with the current clip.
         */
        private boolean mReplaceClip ;
        private Paint mPaint;

        private EffectApplication mEffectApp;
        private Rect mRect;
        private EditText mStringEditText;
        private AlertDialog mStringInputDialog;
        /**
         * Width forced onto the text dialog window each time it is shown.
         */
        private int mStringInputDialogWidth;
        /**
         * While set, doDraw only records the overlay rectangles and returns without locking the
         * surface.
         */
        private boolean mLockDraw = false;

        /**
         * コンストラクタ
         */
        public Editor(Activity parent, boolean select, Rect r, float size_adjust_value) {
            super(parent.getApplicationContext());

            /*-----------------------------------------------*/
            /* 変数初期化                                     */
            /*-----------------------------------------------*/
            // 描画用にサーフェスホルダを取得して監視する
            mHolder = getHolder();
            // Registers this view for surface callbacks, so surfaceChanged sets mCanvasRect and
            // triggers the first real draw.
            mHolder.addCallback(this);
            mHolder.setFormat(PixelFormat.RGBA_8888);

            // Overlay images decoded once here and recycled in release.
            mHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.handle);
            mRegionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.layout_editor_bg);
            mInvertBtnBitmap_off = BitmapFactory.decodeResource(getResources(), R.drawable.invert_off);
            mInvertBtnBitmap_on = BitmapFactory.decodeResource(getResources(), R.drawable.invert_on);

            // The first doDraw must replace the clip and build the cache from scratch.
            mReplaceClip = true;
            mDrawAllObjects = true;
            mUndoPoint = 0;

            mPaint = new Paint();
            mPaint.setFilterBitmap(true);

            // Drawing area: touches outside it are ignored, and the base photo, the frame and the
            // cache copy are all mapped onto it.
            mRect = r;
            mEffectApp = (EffectApplication) parent.getApplication();

            mSelectObject = select;
            mSizeAdjustValue = size_adjust_value;

            // Text field for new text objects; the LengthFilter caps input at TEXT_MAX_LENGTH,
            // which is 20 characters.
            mStringEditText = new EditText(parent);
            mStringEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            InputFilter[] filters = new InputFilter[1];

            filters[0] = new InputFilter.LengthFilter(TEXT_MAX_LENGTH);

            mStringEditText.setFilters(filters);

            // Asks for the soft keyboard to stay visible whenever the field gains focus. The
            // listener reads mStringInputDialog, which is assigned below, before the field can be
            // shown.
            mStringEditText.
                    setOnFocusChangeListener(new OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                mStringInputDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                                );
                            }
                        }
                    });

            mStringInputDialog = new AlertDialog.Builder(parent).
                setView(mStringEditText).
                setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed input, so whitespace-only text counts as empty and the pending
                        // text object is cancelled.
                        String text = mStringEditText.getText().toString().trim();
                        if (text.length() > 0) {
                            mArtText.setText(text);
                            mArtText.setFixed(true);
                            mPaintingFlag = false;

                            // Bounds are computed for the real text before the fit scale is
                            // derived from its width.
                            mArtText.calcRectBound();
                            Rect r = mArtText.getRectBound();
                            float scale = 1.0f;
                            // Shrinks the text only when it is wider than the drawing area.
                            // Example: mRect width 600 and text width 800 give max_scale 0.75, so
                            // the text starts at 0.75 and may shrink to 0.375. With text width 300
                            // the maximum is 2.0, the start stays 1.0 and the minimum is 0.5.
                            float max_scale = (float)mRect.width() / (float)r.width();
                            mLayoutEditor.setMaxScale(max_scale);
                            if( max_scale < 1.0f )
                            {
                                scale = max_scale;
                            }
                            mLayoutEditor.setMinScale(scale / 2.0f);
                            mArtText.getCoordinates().setScale(scale);
                            // Starting edit first resets mIsInvert before the base layout is
                            // handed over.
                            startLayoutEdit();
                            // The overlay base is a square whose side is the longer text side at
                            // the starting scale. Its left edge is at x and it is centred
                            // vertically on the text's middle, which lies half a text height above
                            // the baseline y. Example: x 100, y 200, bounds 200x40, scale 1 give a
                            // base of (100, 80) to (300, 280).
                            int longer = Math.round(Math.max(r.width(),r.height()) * scale);
                            mLayoutEditor.setBase(mArtText.getCoordinates().getX(),mArtText.getCoordinates().getY() - r.height()/2 - longer/2,
                                                  mArtText.getCoordinates().getX() + longer,mArtText.getCoordinates().getY() - r.height()/2 + longer/2,
                                                  scale,0.0f);
                    }
                    else
                    {
                        cancelStringInput();
                    }
                    }
                }).
                setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelStringInput();
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancelStringInput();
                    }
                }).
                create();
            // setFlags with a zero value and the FLAG_DIM_BEHIND mask clears that flag, so the
            // picture behind the dialog is not dimmed.
            mStringInputDialog.getWindow().setFlags(
                    0,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
            );

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Takes 90 percent of the shorter screen side. Example: a 1080x1920 display gives 972
            // pixels, whatever the orientation.
            mStringInputDialogWidth = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.9);

            /*-----------------------------------------------*/
            /* オブジェクトのデータ初期化                     */
            /*-----------------------------------------------*/
            retrieveObjects();
        }

        /**
         * ハンドラ設定
         */
        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        /**
         * ベースフォトセット
         */
        public void setBasePhoto(Bitmap bmp, boolean useBitmap) {
            // Forces a full cache rebuild, so the new photo replaces the old one under every
            // object.
            mUseBitmap = useBitmap;
            mBasePhoto = bmp;
            mDrawAllObjects = true;
            doDraw();
        }

        /**
         * Maps a point for a 90-degree clockwise turn from old_rect into new_rect, whose width and
         * height are swapped. Each coordinate is first scaled into the other axis, then x is
         * measured back from the right edge, minus the object width so the object's top-left
         * corner lands correctly. Example: old (0,0,200,100), new (0,0,100,200), src (50,20) and
         * width 0 give in_rect (50,20) and dst (80,50). Integer division truncates.
         */
        private Point rotatePoint(Point src, Rect old_rect, Rect new_rect, int object_width, int object_height)
        {
            Point dst = new Point();
            Point in_rect = new Point(src);

            in_rect.x = (((src.x - old_rect.left) * new_rect.height() / old_rect.width()));
            in_rect.y = (((src.y - old_rect.top) * new_rect.width() / old_rect.height()));

            dst.x = (new_rect.left + new_rect.width() - in_rect.y - object_width);
            dst.y = (new_rect.top + in_rect.x);

            return dst;
        }

        /**
         * Moves a coordinate proportionally from one span to another. Example: src 150, old offset
         * 100 and size 200, new offset 50 and size 400 give 50, then 100, then 150. The result is
         * rounded.
         */
        private int translate(int src, int old_offset, int old_size, int new_offset, int new_size)
        {
            float old_value = (float)(src - old_offset);
            float new_value = (float)new_size * old_value / (float)old_size;
            float dst = new_value + (float)new_offset;
            return Math.round(dst);
        }

        // 右回転のみ対応
        public void rotateObjects(Rect old_rect, Rect new_rect, float size_adjust_value)
        {
            // Walks mObjectOrder with one cursor per type, so each code takes the next entry of
            // its list. Every object is turned 90 degrees clockwise into new_rect. If the list for
            // a type found in the order is empty, the method returns at once without the final
            // flag and stopLayoutEdit.
            int currStampIndex = 0;
            int currPenIndex = 0;
            int currTextIndex = 0;
            Point src = new Point();
            Point dst = new Point();

            mSizeAdjustValue = size_adjust_value;

            for(int object : mObjectOrder)
            {
                switch(object) {
                    case 2: { // ペン
                        ArtPen p;
                        if (mPenArray != null && mPenArray.size() != 0) {
                            p = mPenArray.get(currPenIndex);
                            currPenIndex++;
                            int x = 0, y = 0, x2 = 0, y2 = 0;

                            // Rotates each recorded pen point in place, then rebuilds the path
                            // from the new points with the same dot start and midpoint smoothing
                            // used while touching.
                            for (int i = 0; i < p.getPointList().size(); i++) {
                                Point point = p.getPointList().get(i);
                                src.set(point.x, point.y);
                                dst = rotatePoint(src, old_rect, new_rect, 0, 0);
                                x = dst.x;
                                y = dst.y;
                                point.set(x, y);

                                if (i == 0) {
                                    p.getPath().reset();
                                    p.getPath().moveTo(x, y);
                                    p.getPath().lineTo(x + 1, y + 1);
                                    x2 = x; y2 = y;
                                } else {
                                    p.getPath().quadTo(x2, y2, (x + x2) / 2, (y + y2) / 2);
                                    x2 = x; y2 = y;
                                }
                            }

                            p.setSizeAdjustValue(mSizeAdjustValue);
                        }
                        else
                        {
                            return;
                        }
                        break;
                    }
                    case 1: { // スタンプ
                        ArtStamp s;
                        if (mStampArray != null && mStampArray.size() != 0) {
                            s = mStampArray.get(currStampIndex);

                            // Regenerates the image for the new size value and loads it, so
                            // getWidth and getHeight below use the new size; it is released again
                            // after moving.
                            s.changeImage(mSizeAdjustValue);
                            s.releaseGraphic();
                            s.getGraphic();

                            currStampIndex++;
                            ArtStamp.Coordinates coords = s.getCoordinates();
                            src.set(coords.getX(),coords.getY());
                            dst = rotatePoint(src, old_rect, new_rect, s.getWidth(), s.getHeight() );
                            coords.setX(dst.x);
                            coords.setY(dst.y);
                            // Each right turn adds 90 degrees to the stamp's own rotation.
                            coords.setDegree(coords.getDegree() + 90);

                            // Positions of a continuous stamp are rotated with the same object
                            // size, so all copies keep their layout.
                            if (s.isContinuity()) {
                                for (int i = 0; i < s.getPointList().size(); i++) {
                                    Point p = s.getPointList().get(i);
                                    src.set(p.x,p.y);
                                    dst = rotatePoint(src, old_rect, new_rect, s.getWidth(), s.getHeight() );
                                    p.set(dst.x,dst.y);
                                }
                            }

                            s.releaseGraphic();
                        }
                        else
                        {
                            return;
                        }
                        break;
                    }
                    case 3: { // 文字
                        ArtText t;
                        if(mTextArray.size() > 0){
                            if(mTextArray != null && mTextArray.size() != 0)
                            {
                                t = mTextArray.get(currTextIndex);
                                currTextIndex++;
                                ArtText.Coordinates t_coords = t.getCoordinates();
                                Rect bound = t.getRectBound();
                                // Rotates the text's centre point: x plus half the width, and half
                                // a height above the baseline y.
                                src.set(t_coords.getX() + (bound.width()>>1),t_coords.getY() - (bound.height()>>1));
                                dst = rotatePoint(src,old_rect,new_rect,0,0);
                                t.setSizeAdjustValue(mSizeAdjustValue);
                                t.calcRectBound();
                                bound = t.getRectBound();
                                // Rebuilds x from the rotated centre using the bounds at the new
                                // size, and shifts further left by the extra width the current
                                // scale adds. Example: width 100 and scale 1.5 subtract 50 plus
                                // 50.
                                t_coords.setX(dst.x - (bound.width() >> 1) - (((int)((float)bound.width() * t_coords.getScale()) - bound.width())));
                                // The baseline sits half a height below the rotated centre.
                                t_coords.setY_overWrite((dst.y + (bound.height()>>1)));
                                t_coords.setDegree(t_coords.getDegree() + 90.0f);
                            }
                        }
                        else
                        {
                            return;
                        }
                        break;
                    }
                }
            }

            // Forces a full repaint and ends any layout editing; stopLayoutEdit only redraws when
            // editing was active.
            mDrawAllObjects = true;
            stopLayoutEdit();
        }

        public void changeSize(Rect old_rect, Rect new_rect, float size_adjust_value)
        {
            // Same walk as rotateObjects, but every coordinate is mapped proportionally from
            // old_rect to new_rect with translate, with no rotation. The same early return applies
            // when a type's list is empty.
            int currStampIndex = 0;
            int currPenIndex = 0;
            int currTextIndex = 0;

            mSizeAdjustValue = size_adjust_value;

            for(int object : mObjectOrder)
            {
                switch(object) {
                    case 2: { // ペン
                        ArtPen p;
                        if (mPenArray != null && mPenArray.size() != 0) {
                            p = mPenArray.get(currPenIndex);
                            currPenIndex++;

                            int x = 0, y = 0, x2 = 0, y2 = 0;

                            for (int i = 0; i < p.getPointList().size(); i++) {
                                Point point = p.getPointList().get(i);
                                // x and y are scaled on separate axes, so a change in aspect ratio
                                // stretches strokes. The path is rebuilt from the moved points.
                                x = translate(point.x, old_rect.left, old_rect.width(), new_rect.left, new_rect.width());
                                y = translate(point.y, old_rect.top, old_rect.height(), new_rect.top, new_rect.height());
                                point.set(x, y);

                                if (i == 0) {
                                    p.getPath().reset();
                                    p.getPath().moveTo(x, y);
                                    p.getPath().lineTo(x + 1, y + 1);
                                    x2 = x; y2 = y;
                                } else {
                                    p.getPath().quadTo(x2, y2, (x + x2) / 2, (y + y2) / 2);
                                    x2 = x; y2 = y;
                                }
                            }

                            p.setSizeAdjustValue(mSizeAdjustValue);
                        }
                        else
                        {
                            return;
                        }
                        break;
                    }
                    case 1: { // スタンプ
                        ArtStamp s;
                        if (mStampArray != null && mStampArray.size() != 0) {
                            s = mStampArray.get(currStampIndex);

                            // サイズを変更したStampイメージを取得しなおす
                            s.changeImage(mSizeAdjustValue);
                            s.releaseGraphic();

                            currStampIndex++;
                            ArtStamp.Coordinates coords = s.getCoordinates();

                            // Only the top-left anchor moves proportionally; the image size
                            // follows the new size value through changeImage above.
                            int x = translate(coords.getX(), old_rect.left, old_rect.width(), new_rect.left, new_rect.width());
                            int y = translate(coords.getY(), old_rect.top, old_rect.height(), new_rect.top, new_rect.height());
                            coords.setX(x);
                            coords.setY(y);

                            if (s.isContinuity()) {
                                for (int i = 0; i < s.getPointList().size(); i++) {
                                    Point p = s.getPointList().get(i);
                                    x = translate(p.x, old_rect.left, old_rect.width(), new_rect.left, new_rect.width());
                                    y = translate(p.y, old_rect.top, old_rect.height(), new_rect.top, new_rect.height());
                                    p.set(x, y);
                                }
                            }
                        }
                        else
                        {
                            return;
                        }
                        break;
                    }
                    case 3: { // 文字
                        ArtText t;
                        if(mTextArray.size() > 0){
                            if(mTextArray != null && mTextArray.size() != 0)
                            {
                                t = mTextArray.get(currTextIndex);
                                currTextIndex++;
                                ArtText.Coordinates t_coords = t.getCoordinates();
                                // Moves the baseline point proportionally, then recomputes bounds
                                // for the new size value.
                                int x = translate(t_coords.getX(),old_rect.left,old_rect.width(),new_rect.left,new_rect.width());
                                int y = translate(t_coords.getY(),old_rect.top,old_rect.height(),new_rect.top,new_rect.height());
                                t_coords.setX(x);
                                t_coords.setY_overWrite(y);
                                t.setSizeAdjustValue(mSizeAdjustValue);
                                t.calcRectBound();
                            }
                        }
                        else
                        {
                            return;
                        }
                        break;
                    }
                }
            }

            mDrawAllObjects = true;
            stopLayoutEdit();
        }

        public void setRect(Rect r)
        {
            // Changing the area needs both a clip replacement and a full cache rebuild on the next
            // draw.
            mRect = r;
            mReplaceClip = true;
            mDrawAllObjects = true;
            doDraw();
        }

        public Rect getRect()
        {
            return mRect;
        }

        // 選択されたフレーム画像を保存して再描画
        public void setFrame(Bitmap bitmap) {
            // The frame is stored on the application object. drawObjects and drawLastObject both
            // paint it stretched over mRect, so it stays above the cached objects and the newest
            // one.
            mEffectApp.saveFrameBitmap(bitmap);
            mDrawAllObjects = true;
            doDraw();
        }

        // 選択されたエフェクトを返す
        public int getEditObject() {
            return mEditObject;
        }

        public void setEditObject(int object) {
            mEditObject = object;
        }

        public void setEditObjectSize(int size) {

            mObjectSize = size;
        }

        public void retrieveObjects(){
            // Points the fields at the lists returned by the application object; mSelectObject
            // picks which order list is returned.
            mStampArray  = mEffectApp.getStampObjects();
            mPenArray    = mEffectApp.getPenObjects();
            mTextArray   = mEffectApp.getTextObjects();
            mObjectOrder = mEffectApp.getOrderObjects(mSelectObject);
        }

        public void setStampInfo(ArtStampInfo info) {
            // Finishing any layout edit first fixes the current stamp before the new stamp
            // settings are copied in.
            stopLayoutEdit();
            ArtStampInfo.copy(mStampInfo,info);
        }

        public void setPenParam(int col, MaskFilter mask_filter)
        {
            stopLayoutEdit();
            mPenColor = col;
            mPenMaskFilter = mask_filter;
        }

        public void setStringText(int color, String text, String fontLogText)
        {
            stopLayoutEdit();
            mString = text;
            mStringColor = color;
            mFontLogText = fontLogText;
        }

        public void setStringParam(int color, Typeface type_face, MaskFilter mask_filter, String fontLogText)
        {
            // While a text object is still in layout editing, colour, typeface and mask filter are
            // applied to its paint at once and redrawn. In every case they become the settings for
            // the next text.
            if(mLayoutEditor.isEditing() == true)
            {
                if(mObjectOrder.size() > 0)
                {
                    if(mObjectOrder.get(mObjectOrder.size() - 1) == 3)
                    {
                        ArtText t = mTextArray.get(mTextArray.size() - 1);
                        Paint p = t.getPaint();
                        p.setColor(color);
                        p.setTypeface(type_face);
                        p.setMaskFilter(mask_filter);
                        doDraw();
                    }
                }

            }
            mStringColor = color;
            mStringTypeface = type_face;
            mStringMaskFilter = mask_filter;
            mFontLogText = fontLogText;
        }

        public void setUndoPoint() {
            // Records the current object count as the lowest point that undo may reach.
            mUndoPoint = mObjectOrder.size();
        }

        public int getUndoPoint() {
            return mUndoPoint;
        }

        public void undoEdit(int undo_point) {
            int maxItem = mObjectOrder.size();
            // Removes objects from the end down to the larger of the stored and the given undo
            // point. Example: 5 objects, mUndoPoint 2, undo_point 4: one object is removed. With
            // undo_point 1 the result is three removals. Nothing happens when the count is already
            // at or below that point.
            int del_num = maxItem - Math.max(this.mUndoPoint, undo_point);

            if (del_num > 0) {
                mDrawAllObjects = true;
                // Editing is ended under the draw lock, so its redraw does not post a frame; the
                // only frame comes from doDraw after the removals, with the cache rebuilt.
                lockDraw();
                stopLayoutEdit();
                unLockDraw();
                // Walks the order from the newest entry; each code removes the last element of its
                // own list, which keeps the lists in step with the order.
                int i = maxItem - 1;
                while (del_num > 0) {
                    switch (mObjectOrder.get(i)) {
                        case 3: // 文字
                            if (mTextArray.size() != 0) {
                                mTextArray.remove(mTextArray.size() - 1);
                            }
                            break;
                        case 1: // スタンプ
                            if (mStampArray.size() != 0) {
                                mStampArray.remove(mStampArray.size() - 1);
                            }
                            break;
                        case 2: // ペン
                            if (mPenArray.size() != 0) {
                                mPenArray.remove(mPenArray.size() - 1);
                            }
                            break;
                        default:
                            break;
                    }
                    mObjectOrder.remove(i);
                    i--;
                    del_num--;
                }

                doDraw();
            }
        }

        public void undoEdit() {
            // Asking for size - 1 removes at most the newest object, and none when that would go
            // below mUndoPoint.
            DecoLogManager.getInstance().setKeyFlg(false);
            undoEdit(mObjectOrder.size() - 1);
        }

        /**
         * Frees the graphic of the newest object when it is a stamp. It runs after that stamp has
         * been drawn into the cache and before a new object is appended, so the stamp is freed
         * while it is still the last.
         */
        private void releaseStampImage(){
            if(mObjectOrder.size() > 0) {
                if(mObjectOrder.get(mObjectOrder.size() - 1) == 1) {
                    ArtStamp s = mStampArray.get(mStampArray.size() - 1);
                    s.releaseGraphic();
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While the text dialog is open, touches are consumed without changing anything.
            if( mStringInputDialog.isShowing() == true )
            {
                return true;
            }

            int x,y;

            x = (int)event.getX();
            y = (int)event.getY();

            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //////////////////////////////////////////////////////////////////////////
                        // タッチ開始
                        //////////////////////////////////////////////////////////////////////////

                        // 範囲外のタッチの場合は無視
                        if( mRect.contains(x, y) == false )
                        {
                            // A touch outside the drawing area only ends layout editing; the
                            // finally block still redraws.
                            stopLayoutEdit();
                            break;
                        }

                        // The draw lock keeps stopLayoutEdit's redraw from posting a frame halfway
                        // through building the new object.
                        lockDraw();
                        stopLayoutEdit();
                        unLockDraw();

                        switch (mEditObject) {
                            case 1: // スタンプ
                                // Each type is capped at ARRAY_MAX_SIZE, which is 100; a touch
                                // over the cap only shows a toast.
                                if (mStampArray.size() >= ARRAY_MAX_SIZE) {
                                    Toast.makeText(mEffectApp.getApplicationContext(), R.string.paint_stamp_max, Toast.LENGTH_SHORT).show();
                                } else {

                                    // 画面密度の取得
                                    float tmpDensity = (getContext().getResources().getDisplayMetrics()).density;

                                    // 前のオブジェクト配置を固定
                                    mPaintingFlag = true;
                                    // Draws the current newest object into the cache before the
                                    // new one is appended. Afterwards drawLastObject on the screen
                                    // draws the new object, and the old one stays in the cached
                                    // layer without a full rebuild.
                                    drawLastObject(mOffScreenCanvas);

                                    mArtStamp = new ArtStamp(getResources(),mStampInfo,mObjectSize,mSizeAdjustValue,tmpDensity);
                                    mArtStamp.setFixed(true);

                                    // Centres the stamp on the finger. Example: a 64x48 stamp
                                    // touched at (200,100) gets its top-left at (168,76).
                                    int stamp_x = x - (mArtStamp.getWidth() / 2);
                                    int stamp_y = y - (mArtStamp.getHeight() / 2);

                                    mArtStamp.getCoordinates().setX(stamp_x);
                                    mArtStamp.getCoordinates().setY(stamp_y);
                                    mArtStamp.getPointList().clear();
                                    // The point list starts with the first position; further
                                    // positions are added during the drag.
                                    mArtStamp.getPointList().add(new Point(stamp_x,stamp_y));

                                    // 前のスタンプイメージを開放
                                    releaseStampImage();

                                    // The list entry and the order code are appended together,
                                    // which keeps them matched.
                                    mStampArray.add(mArtStamp);

                                    mObjectOrder.add(1);

                                    mContinuityStampNum = 1;

                                    DecoLogManager.getInstance().addDecoStamp(mStampInfo.res_id);
                                }
                                break;
                            case 2: // ペン
                                if (mPenArray.size() >= ARRAY_MAX_SIZE) {
                                    Toast.makeText(mEffectApp.getApplicationContext(), R.string.paint_pen_max, Toast.LENGTH_SHORT).show();
                                } else {

                                    // 前のオブジェクト配置を固定
                                    mPaintingFlag = true;
                                    drawLastObject(mOffScreenCanvas);

                                    // Pen strokes start with the current colour and a stroke width
                                    // of twice the size; drawPen later multiplies that width by
                                    // the size value.
                                    mArtPen = new ArtPen(mSizeAdjustValue);

                                    mArtPen.getPaint().setColor(mPenColor);
                                    mArtPen.getPaint().setStrokeWidth(mObjectSize * 2);
                                    mArtPen.getPath().reset();
                                    // The one-pixel line gives a simple tap a visible dot.
                                    mArtPen.getPath().moveTo(x, y);
                                    mArtPen.getPath().lineTo(x+1, y+1);
                                    mArtPen.getPointList().clear();
                                    mArtPen.getPointList().add(new Point(x,y));

                                    // 前のスタンプイメージを開放
                                    releaseStampImage();

                                    mPenArray.add(mArtPen);
                                    mPenArray.indexOf(mArtPen);

                                    // The down point becomes the first control point for the
                                    // stroke's quadTo segments.
                                    mX2 = x;
                                    mY2 = y;

                                    mObjectOrder.add(2);

                                    DecoLogManager.getInstance().addDecoPen(mPenColor,mObjectSize);
                                }
                                break;
                            case 3: // 文字
                                if (mTextArray.size() >= ARRAY_MAX_SIZE) {
                                    Toast.makeText(mEffectApp.getApplicationContext(), R.string.paint_string_max, Toast.LENGTH_SHORT).show();
                                } else {
                                    // 前のオブジェクト配置を固定
                                    mPaintingFlag = true;
                                    drawLastObject(mOffScreenCanvas);

                                    // A placeholder text is used only to get bounds for centring
                                    // and for the drag rectangle; the real text is set when the
                                    // dialog is confirmed.
                                    mArtText = new ArtText("Dummy",mObjectSize,mSizeAdjustValue, mStringColor, mStringTypeface, mStringMaskFilter);
                                    mArtText.calcRectBound();
                                    // Centres the placeholder on the finger using half its bounds'
                                    // right and bottom edges.
                                    mArtText.getCoordinates().setX(x - mArtText.getRectBound().right/2);
                                    mArtText.getCoordinates().setY(y - mArtText.getRectBound().bottom/2);

                                    // 前のスタンプイメージを開放
                                    releaseStampImage();

                                    mTextArray.add(mArtText);

                                    mObjectOrder.add(3);

                                    mX2 = x;
                                    mY2 = y;
                                    DecoLogManager.getInstance().setKeyFlg(true);
                                }
                                break;
                        }
                            break;
                    case MotionEvent.ACTION_MOVE:

                        // MOVE does nothing unless ACTION_DOWN started an object, for example
                        // after a touch outside the area or over the per-type cap.
                        if (mPaintingFlag) {
                            switch (mEditObject) {
                                case 1: // スタンプ
                                    // スタンプ配置
                                    // 画像オフセット
                                    int stamp_x = x - (mArtStamp.getWidth() / 2);
                                    int stamp_y = y - (mArtStamp.getHeight() / 2);

                                    // The stamp's main position follows the finger at every
                                    // sample, whatever the continuous-placement state.
                                    mArtStamp.getCoordinates().setX(stamp_x);
                                    mArtStamp.getCoordinates().setY(stamp_y);

                                    // 連続置きの実装
                                    if(mContinuityStampNum < (CONTINUITY_STAMP_MAX - 1) ) {
                                        // buffer(表示保存用バッファ)への登録追加
                                        mArtStamp.getAllPointList().add(new Point(stamp_x,stamp_y));
                                        // getAllPointList records every sample, while the point
                                        // list keeps only positions that do not overlap the
                                        // previous one, plus interpolated ones.
                                        ArrayList<Point> point_array = mArtStamp.getPointList();
                                        Point last = point_array.get(point_array.size() -1);
                                        Rect r_cur  = new Rect(stamp_x,stamp_y,mArtStamp.getWidth() + stamp_x,mArtStamp.getHeight() + stamp_y);
                                        Rect r_last = new Rect(last.x,last.y,last.x + mArtStamp.getWidth(),last.y + mArtStamp.getHeight());

                                        // もし前回の配置と一切重なっていなければ補間した座標群を打っておく
                                        if(r_cur.intersect(r_last) == false){
                                            // Fills gaps when the finger moved at least one stamp
                                            // away. The step count comes from the larger axis move
                                            // divided by that axis size. Example: width 40, last.x
                                            // 100 and stamp_x 230 on the same row give def 130 and
                                            // num 3, so step 43. Points 143 and 186 are added
                                            // here, and 230 is added below.
                                            int num = 0;
                                            // 前の配置周囲から隙間がない様に置く場合の必要補間点数
                                            // 横方向と縦方向の移動量のどちらか大きい方を採用
                                            int def = Math.max(Math.abs(stamp_x - last.x),Math.abs(stamp_y - last.y));
                                            // 横を採用
                                            if(def == Math.abs(stamp_x - last.x))
                                            {
                                                num = def / mArtStamp.getWidth();
                                            }
                                            // 縦を採用
                                            else
                                            {
                                                num = def / mArtStamp.getHeight();
                                            }
                                            // 補間計算
                                            if(num > 0) {
                                                int def_x = (stamp_x - last.x) / num;
                                                int def_y = (stamp_y - last.y) / num;
                                                // Starts at 1 and stops before num, because the
                                                // finger position itself is added after the loop.
                                                for (int i = 1; i < num; i++) {
                                                    int comp_x = last.x + (def_x * i);
                                                    int comp_y = last.y + (def_y * i);
                                                    point_array.add(new Point(comp_x, comp_y));
                                                    mContinuityStampNum++;

                                                    // 上限に達したら補間を打ち切る
                                                    if(mContinuityStampNum == CONTINUITY_STAMP_MAX - 1)
                                                    {
                                                        // Interpolation stops as soon as the count reaches
                                                        // the cap of 29.
                                                        break;
                                                    }

                                                }
                                            }

                                            // 最後にlastの次の点に指の座標を打つ
                                            if(mContinuityStampNum < CONTINUITY_STAMP_MAX - 1) {
                                                // The finger position is recorded only while the cap
                                                // has not been reached, so a capped drag adds no
                                                // more positions.
                                                point_array.add(new Point(stamp_x, stamp_y));
                                                mContinuityStampNum++;
                                            }
                                        }
                                    }

                                    // The first recorded position is the point where the drag
                                    // started.
                                    int start_x = mArtStamp.getPointList().get(0).x;
                                    int start_y = mArtStamp.getPointList().get(0).y;

                                    // 連続置きモード：開始点から離れたか否かのフラグを立てる。
                                    if(Math.abs(start_x - stamp_x) > mArtStamp.getWidth() ||
                                            Math.abs(start_y - stamp_y) > mArtStamp.getHeight() ) {
                                        // Moving more than one stamp width or height away from the
                                        // start turns on continuous drawing; from then on
                                        // drawStamp paints every recorded position.
                                        mArtStamp.setContinuity();
                                    }

                                    break;
                                case 2: // ペン
                                    // ペン描画
                                    if(mArtPen != null) {
                                        // ペンの動きの補間は行う
                                        mArtPen.getPath().quadTo(mX2, mY2, (mX2+x)/2, (mY2+y)/2);
                                        // Control point is the previous sample and the endpoint is
                                        // the midpoint. Example: previous (10,10) and current
                                        // (30,20) add a curve ending at (20,15).
                                        mX2 = x;
                                        mY2 = y;
                                        mArtPen.getPointList().add(new Point(x,y));
                                    }
                                    break;
                                case 3: // 文字
                                    // 移動の場合は、rectをズラして描画するだけ
                                    mArtText.getCoordinates().setX(x - mArtText.getRectBound().right/2);
                                    // The text only follows the finger; it is created and placed
                                    // on UP.
                                    mArtText.getCoordinates().setY(y - mArtText.getRectBound().bottom/2);
                                    break;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        if (mPaintingFlag) {
                            switch (mEditObject) {
                                case 1: // スタンプ
                                    if (mArtStamp != null) {
                                        int stamp_x = x - (mArtStamp.getWidth() / 2);
                                        int stamp_y = y - (mArtStamp.getHeight() / 2);

                                        // If the release position overlaps the last recorded
                                        // position, the main position snaps to it and that entry
                                        // is dropped, so the same spot is not drawn twice.
                                        if (mArtStamp.isContinuity()) {
                                            ArrayList<Point> point_array = mArtStamp.getPointList();
                                            Point last = point_array.get(point_array.size() - 1);
                                            Rect r_cur = new Rect(stamp_x, stamp_y, mArtStamp.getWidth() + stamp_x, mArtStamp.getHeight() + stamp_y);
                                            Rect r_last = new Rect(last.x, last.y, last.x + mArtStamp.getWidth(), last.y + mArtStamp.getHeight());
                                            // 最後に連続置きした座標と重なるならその座標に合わせる
                                            if( r_cur.intersect(r_last) == true ) {
                                                mArtStamp.getCoordinates().setX(last.x);
                                                mArtStamp.getCoordinates().setY(last.y);
                                                stamp_x = last.x;
                                                stamp_y = last.y;
                                                point_array.remove(last);
                                            }
                                        }

                                        // スタンプの編集の最小最大値
                                        mLayoutEditor.setMinScale(STAMP_MIN_SCALE);
                                        // Editing must start before setBase; startLayoutEdit also
                                        // resets the invert state.
                                        mLayoutEditor.setMaxScale(STAMP_MAX_SCALE);
                                        startLayoutEdit();
                                        // The overlay base matches the stamp's unscaled bounds
                                        // with scale 1 and no rotation.
                                        mLayoutEditor.setBase(stamp_x, stamp_y, stamp_x + mArtStamp.getWidth(), stamp_y + mArtStamp.getHeight(), 1.0f, 0.0f);

                                        // An unfixed stamp is drawn with its scale in the matrix
                                        // and an outline until stopLayoutEdit fixes it again.
                                        mArtStamp.setFixed(false);
                                    }
                                    mPaintingFlag = false;
                                    break;
                                case 2: // ペン
                                    if(mArtPen != null) {
                                        // The mask filter is added only at finger-up, so it is not
                                        // applied while the stroke is being drawn.
                                        mArtPen.getPaint().setMaskFilter(mPenMaskFilter);
                                    }
                                    mPaintingFlag = false;
                                    break;
                                case 3: // 文字
                                    // 文字入力ビューダイアログ表示
                                    // OKを押したらFIXになり、触り続ける場合は何もせず抜けるのみ
                                    if(mArtText != null) {
                                        // Shows the dialog for the pending text; mPaintingFlag
                                        // stays set until OK or cancel handles it.
                                        mStringInputDialog.show();
                                        WindowManager.LayoutParams lp = mStringInputDialog.getWindow().getAttributes();
                                        // Window attributes are set after show; the width is
                                        // mStringInputDialogWidth.
                                        lp.width = mStringInputDialogWidth;
                                        mStringInputDialog.getWindow().setAttributes(lp);
                                    }
                                    break;
                            }
                        }
                        break;
                }
            } catch (OutOfMemoryError e) {
                // フレームワークにエラー通知
                LogFilter.e("EditArtView ------ ", "onTouchEvent() ------ OutOfMemoryError !!!!!!!!!!!!!!!!");
                // Out-of-memory and any other exception send different message codes to the
                // handler, if one was set, instead of leaving the method.
                if (null != mHandler) mHandler.sendEmptyMessage(HANDLER_MSG_11);
            } catch (Exception e) {
                // フレームワークにエラー通知
                LogFilter.e("EditArtView ------ ", "onTouchEvent() ------ Exception !!!!!!!!!!!!!!!!");
                if (null != mHandler) mHandler.sendEmptyMessage(HANDLER_MSG_12);
            }
            finally {
                // Every event ends with a redraw, including ignored, outside-area and failed ones.
                doDraw();
            }
            // Every touch is consumed.
            return true;
        }

        /**
         * Draws every object except the newest, which is left for drawLastObject; the loop runs to
         * size - 1. Stamps drawn here release their graphic afterwards.
         */
        private void drawObjects(Canvas canvas) {
            int currStampIndex = 0;
            int currPenIndex = 0;
            int currTextIndex = 0;
            for(int i = 0; i < mObjectOrder.size() - 1; i++){
                int object = mObjectOrder.get(i);
                switch(object){
                    case 1: // スタンプ
                        if(mStampArray != null && mStampArray.size() != 0) {
                            ArtStamp s = mStampArray.get(currStampIndex);
                            drawStamp(canvas, s,true);
                            currStampIndex++;
                        }
                        else
                        {
                            return;
                        }
                        break;
                    case 2: // ペン
                        if(mPenArray != null && mPenArray.size() != 0) {
                            ArtPen p = mPenArray.get(currPenIndex);
                            drawPen(canvas, p);
                            currPenIndex++;
                        }
                        else
                        {
                            return;
                        }
                        break;
                    case 3: // 文字
                        if(mTextArray.size() > 0){
                            if(mTextArray != null && mTextArray.size() != 0)
                            {
                                ArtText t = mTextArray.get(currTextIndex);
                                drawString(canvas,t);
                                currTextIndex++;
                            }
                        }
                        else
                        {
                            return;
                        }
                        break;
                }
            }

            // The frame goes last so it lies above the cached objects; drawLastObject paints it
            // again above the newest object.
            Bitmap frame = mEffectApp.getFrameBitmap();
            if( frame != null )
            {
                canvas.drawBitmap(frame,
                        new Rect(0, 0, frame.getWidth(), frame.getHeight()),
                        mRect,
                        null);
            }
        }

        // 最新のオブジェクトだけ描画
        private void drawLastObject(Canvas canvas)
        {
            // Draws only the object at the end of mObjectOrder, taken from the end of its type's
            // list. Stamps keep their graphic here, because this runs for every frame.
            if(mObjectOrder.size() > 0)
            {
                switch (mObjectOrder.get(mObjectOrder.size() - 1))
                {
                    case 1: // スタンプ
                        if(mStampArray.size() > 0) {
                            ArtStamp s = mStampArray.get(mStampArray.size() - 1);
                            drawStamp(canvas, s, false);
                        }
                        break;
                    case 2: // ペン
                        if (mPenArray.size() > 0) {
                            ArtPen p = mPenArray.get(mPenArray.size() - 1);
                            drawPen(canvas, p);
                        }
                        break;
                    case 3: // 文字
                        if (mTextArray.size() > 0) {
                            ArtText t = mTextArray.get(mTextArray.size() - 1);
                            drawString(canvas, t);
                        }
                        break;
                }
            }

            Bitmap frame = mEffectApp.getFrameBitmap();
            if( frame != null )
            {
                canvas.drawBitmap(frame,
                        new Rect(0, 0, frame.getWidth(), frame.getHeight()),
                        mRect,
                        null);
            }
        }

        /**
         * Paints a stamp at its main position and, when it is continuous, at every recorded
         * position. Rotation pivots on the bitmap centre; the scale is in the matrix only while
         * the stamp is unfixed, and only fixed stamps get the filtering paint. When release is
         * set, the graphic is freed afterwards.
         */
        private void drawStamp(Canvas canvas, ArtStamp s, boolean release) {
            ArtStamp.Coordinates coords = s.getCoordinates();
            Bitmap bitmap = s.getGraphic();
            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            // Half sizes use integer division before conversion, so odd sizes lose half a pixel.
            float half_w = (float)(bitmap.getWidth() / 2);
            float half_h = (float)(bitmap.getHeight() / 2);

            Matrix mat = new Matrix();

            boolean fixed = s.isFixed();

            Paint frame_p = new Paint();
            frame_p.setColor(0x88FFFF00);
            frame_p.setStyle(Paint.Style.STROKE);
            frame_p.setStrokeWidth(2.0f);

            if(s.isContinuity())
            {
                for (int i = 0; i < s.getPointList().size(); i++) {
                    // A matrix is built only when there is a rotation or a scale; otherwise the
                    // bitmap is drawn with the canvas's current matrix.
                    if (coords.getDegree() != 0.0f || coords.getScale() != 1.0f) {
                        canvas.save();
                        mat.reset();
                        if (coords.getDegree() != 0.0f) {
                            mat.setRotate(coords.getDegree(), s.getPointList().get(i).x + half_w, s.getPointList().get(i).y + half_h);
                        }
                        // Rotation is set first and the scale is applied after it, pivoting on the
                        // top-left corner.
                        if (coords.getScale() != 1.0f && !fixed) {
                            mat.postScale(coords.getScale(), coords.getScale(), s.getPointList().get(i).x, s.getPointList().get(i).y);
                        }
                        // setMatrix replaces the canvas matrix for this draw; the matching restore
                        // below brings back the saved one.
                        canvas.setMatrix(mat);
                    }

                    canvas.drawBitmap(bitmap, s.getPointList().get(i).x, s.getPointList().get(i).y,fixed?paint:null);

                    if (coords.getDegree() != 0.0f || coords.getScale() != 1.0f) {
                        canvas.restore();
                    }

                    // オブジェクトエディット中はオブジェクトを囲むラインを引く
                    if(fixed == false) {
                        // The outline for an unfixed stamp is scaled but not rotated.
                        canvas.drawRect(new Rect(s.getPointList().get(i).x,
                                                 s.getPointList().get(i).y,
                                                 (int)((float)s.getPointList().get(i).x + ((float)bitmap.getWidth() * coords.getScale())),
                                                 (int)((float)s.getPointList().get(i).y + ((float)bitmap.getHeight() * coords.getScale()))),frame_p);
                    }
                }
            }

            if (coords.getDegree() != 0.0f || coords.getScale() != 1.0f) {
                canvas.save();
                mat.reset();
                if (coords.getDegree() != 0.0f) {
                    mat.setRotate(coords.getDegree(), coords.getX() + half_w, coords.getY() + half_h);
                }
                if (coords.getScale() != 1.0f && !fixed) {
                    mat.postScale(coords.getScale(), coords.getScale(), coords.getX(), coords.getY());
                }
                canvas.setMatrix(mat);
            }
            canvas.drawBitmap(bitmap, coords.getX(), coords.getY(), fixed?paint:null);
            if (coords.getDegree() != 0.0f || coords.getScale() != 1.0f) {
                canvas.restore();
            }
            // Only the cached draw in drawObjects frees the graphic; callers that need it again
            // must load it again.
            if(release)
            {
                s.releaseGraphic();
            }
        }

        private void drawPen(Canvas canvas, ArtPen p)
        {
            // A copy keeps the stored paint width unchanged while the size value is applied.
            // Example: size 5 gives width 10, and a size value of 1.5 draws it at 15.
            Paint paint = new Paint(p.getPaint());

            paint.setStrokeWidth(paint.getStrokeWidth() * p.getSizeAdjustValue());
            canvas.drawPath(p.getPath(), paint);

        }
        /**
         * Fixed text is drawn at its baseline with its own paint under rotation, scale and
         * mirroring. Unfixed text only shows a placement rectangle.
         */
        private void drawString(Canvas canvas, ArtText t) {

            String str = t.getText();

            if(t.isFixed())
            {
                ArtText.Coordinates coords = t.getCoordinates();
                if (coords.getDegree() != 0.0f || coords.getScale() != 1.0f) {
                    canvas.save();
                    Matrix mat = new Matrix();
                    Rect r = t.getRectBound();
                    int longer = Math.max(r.width(), r.height());
                    if (coords.getDegree() != 0.0f) {
                        // Rotation pivots on the centre of the square base: x plus half the longer
                        // side, and half a text height above the baseline.
                        mat.setRotate(coords.getDegree(), coords.getX() + longer / 2, coords.getY() - r.height() / 2);
                    }
                    if (coords.getScale() != 0.0f) {
                        // Scale pivots on the top-left of that square base, which matches the base
                        // used in setBase and onLayoutChanged.
                        mat.postScale(coords.getScale(), coords.getScale(), coords.getX(), coords.getY() - r.height() / 2 - longer / 2);
                    }
                    if( t.isInvert() == true )
                    {
                        Matrix m = new Matrix();
                        m.setScale(-1.0f, 1.0f,coords.getX() + r.width()/2 , coords.getY() - r.height() / 2 - longer / 2);
                        // setConcat(mat, m) puts the mirror first, so the text is flipped about
                        // its centre before it is rotated and scaled.
                        mat.setConcat(mat,m);
                    }
                    canvas.setMatrix(mat);
                }
                canvas.drawText(str, t.getCoordinates().getX(), t.getCoordinates().getY(), t.getPaint());
                if (coords.getDegree() != 0.0f || coords.getScale() != 1.0f) {
                    canvas.restore();
                }
            }
            // 描画配置中は専用の矩形を描く
            else {
                // Fixed-size rectangle with rounded corners placed above the baseline while the
                // text is waiting for input.
                Paint string_paint = new Paint();
                string_paint.setStyle(Paint.Style.FILL);
                string_paint.setColor(0x88FFFFFF);
                canvas.drawRoundRect(new RectF(t.getCoordinates().getX(),
                        t.getCoordinates().getY() - t.getRectBound().height(),
                        t.getCoordinates().getX() + 400,
                        t.getCoordinates().getY() - t.getRectBound().height() + 90), 10, 10, string_paint);
            }

        }

        /**
         * Reloads the lists, marks the cache for a full repaint, then calls doDraw once per order
         * entry, stopping at a null or negative entry. The first call that gets a canvas clears
         * the flag.
         */
        public void drawAllObjects()
        {
            retrieveObjects();
            mDrawAllObjects = true;
            for( Integer i: mObjectOrder )
            {
                if( i != null ) {
                    if (i < 0) {
                        break;
                    }
                } else {
                    break;
                }
                doDraw();
            }
        }

        /**
         * Applies the overlay's new position, rotation and scale to the newest object and redraws
         * with the overlay rectangles. It assumes the newest object is a stamp or a text, and
         * other codes only redraw.
         */
        public void onLayoutChanged(LayoutEditor.LayoutInfo base, LayoutEditor.LayoutInfo cur, Rect RegionRect, Rect HandleRect, Rect InvertBtnRect) {
            int object = mObjectOrder.get(mObjectOrder.size()-1);
            switch(object) {
                case 1: // スタンプ
                    ArtStamp s = mStampArray.get(mStampArray.size() - 1);
                    ArtStamp.Coordinates coords = s.getCoordinates();
                    // オブジェクトの移動をポイントリストに反映
                    if(s.isContinuity()) {
                        // A continuous stamp moves all its positions by the same offset as its
                        // main position.
                        int x_diff = cur.x - coords.getX();
                        int y_diff = cur.y - coords.getY();
                        for (int i = 0; i < s.getPointList().size(); i++) {
                            int cur_x = s.getPointList().get(i).x;
                            int cur_y = s.getPointList().get(i).y;
                            s.getPointList().get(i).set(cur_x + x_diff, cur_y + y_diff);
                        }
                    }

                    coords.setX(cur.x);
                    coords.setY(cur.y);
                    coords.setDegree(cur.degree);
                    coords.setScale(cur.scale);
                    break;
                case 3: // 文字
                    ArtText t = mTextArray.get(mTextArray.size() - 1);
                    ArtText.Coordinates coords_text = t.getCoordinates();
                    Rect r =t.getRectBound();
                    coords_text.setX(cur.x);
                    // Converts the overlay's top back to the baseline, the reverse of setBase.
                    // Example: top 80, height 40 and longer side 200 give a baseline of 80 + 20 +
                    // 100 = 200.
                    coords_text.setY_overWrite(cur.y + (r.height()/2) + (Math.max(r.width(),r.height())/2));
                    coords_text.setDegree(cur.degree);
                    coords_text.setScale(cur.scale);
                    break;
            }

            // オブジェクト描画
            doDraw(RegionRect, HandleRect, InvertBtnRect);
        }

        /**
         * Mirrors the newest object and reflects its angle. Example: 30 degrees becomes 330, and
         * the overlay gets an offset of 300 so its handle matches.
         */
        public void onInvertHorizontal()
        {
            mIsInvert = !mIsInvert;

            int object = mObjectOrder.get(mObjectOrder.size()-1);
            switch(object) {
                case 1: { // スタンプ
                    ArtStamp s = mStampArray.get(mStampArray.size() - 1);
                    ArtStamp.Coordinates coords = s.getCoordinates();
                    s.invert(-1.0f, 1.0f);
                    float cur = coords.getDegree();
                    coords.setDegree(360.0f - cur);
                    mLayoutEditor.setDegreeOffset(360.0f - (cur * 2.0f ));
                    break;
                }
                case 3:{ // 文字
                    ArtText t = mTextArray.get(mTextArray.size() - 1);
                    ArtText.Coordinates coords_text = t.getCoordinates();
                    t.invert();
                    float cur = coords_text.getDegree();
                    coords_text.setDegree(360.0f - cur);
                    mLayoutEditor.setDegreeOffset(360.0f - (cur * 2.0f ));
                    break;
                }
            }

            doDraw();
        }

        // レイアウトエディタによるオブジェクトの拡大縮小・回転矩形を表示
        private void startLayoutEdit()
        {
            // Each edit starts with the invert button off.
            mIsInvert = false;
            mLayoutEditor.startEdit();
        }

        // レイアウトエディタによるオブジェクトの拡大縮小・回転矩形の表示終了
        public void stopLayoutEdit()
        {
            // Does nothing unless the overlay is editing. Otherwise it ends editing, logs the
            // current text settings, fixes a newest stamp and redraws without overlay images.
            if( mLayoutEditor.isEditing() == true )
            {
                mLayoutEditor.stopEdit();

                // 編集終了時にオペレーションログに書き込む
                DecoLogManager.getInstance().addDecoKey(mStringColor, mFontLogText);

                if(mObjectOrder.size() > 0) {

                    if (mObjectOrder.get(mObjectOrder.size() - 1) == 1) {
                        ArtStamp s = mStampArray.get(mStampArray.size() - 1);
                        // The stamp image is regenerated and released before it is fixed, so later
                        // draws load it again and fixed stamps are drawn without the matrix scale.
                        s.changeImage(mSizeAdjustValue);
                        s.releaseGraphic();
                        s.setFixed(true);
                    }
                }

                // Passing nulls removes the overlay images from later no-argument draws.
                doDraw(null, null, null);
            }
        }

        /**
         * Drops the newest text and its order code; a full repaint removes the placeholder.
         */
        private void cancelStringInput()
        {
            // キャンセルされたら最後の文字オブジェクトをダメにする
            mTextArray.remove(mTextArray.size() - 1);
            mObjectOrder.remove(mObjectOrder.size() - 1);
            mPaintingFlag = false;
            mDrawAllObjects = true;
            doDraw();
        }

        public boolean isBusy()
        {
            // Open while a new text waits for input; callers can use it to hold back other
            // actions.
            if (mStringInputDialog.isShowing()) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isEdited()
        {
            // Counts as edited when any object exists or a frame has been set.
            return ((mObjectOrder.size() > 0) || (mEffectApp.getFrameBitmap() != null));
        }

        public int getObjectsNum() {
            return mObjectOrder.size();
        }

        public void lockDraw()
        {
            mLockDraw = true;
        }

        public void unLockDraw()
        {
            mLockDraw = false;
        }

        public void doDraw() {
            // Redraws with the overlay rectangles from the last call.
            doDraw(mRegionRect, mHandleRect, mInvertRect);
        }

        public void doDraw(Rect RegionRect, Rect HandleRect, Rect InvertBtnRect) {

            // The rectangles are stored before the lock check, so a locked call still updates the
            // overlay for later draws.
            mHandleRect = HandleRect;
            mRegionRect = RegionRect;
            mInvertRect = InvertBtnRect;

            if( mLockDraw == true )
            {
                return;
            }

            Canvas canvas;
            // lockCanvas gives null until the surface exists; then nothing is drawn and
            // mDrawAllObjects stays set for the next try.
            canvas = mHolder.lockCanvas();
            if(canvas != null){
                //////////////////////////////////////////////////////////////////////////
                // 描画処理
                //////////////////////////////////////////////////////////////////////////
                canvas.drawColor(0xFF000000);

                boolean createOffScreen = false;
                // The cache is recreated when it is missing or its size differs from the surface,
                // and a new size forces a full repaint.
                if (null == mOffScreenBitmap) {
                    createOffScreen = true;
                } else if ((mOffScreenBitmap.getWidth() != canvas.getWidth()) || (mOffScreenBitmap.getHeight() != canvas.getHeight())) {
                    mOffScreenBitmap.recycle();
                    mOffScreenBitmap = null;
                    mOffScreenCanvas = null;
                    createOffScreen = true;
                    mDrawAllObjects = true;
                }
                if (createOffScreen) {
                    mOffScreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                    mOffScreenCanvas = new Canvas(mOffScreenBitmap);
                    mOffScreenCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                }

                // REPLACE drops any earlier clip once after the area changes; later frames
                // intersect with mRect.
                if( mReplaceClip == true )
                {
                    mReplaceClip = false;
                    canvas.clipRect(mRect, Region.Op.REPLACE);
                    mOffScreenCanvas.clipRect(mRect, Region.Op.REPLACE);
                } else {
                    canvas.clipRect(mRect);
                    mOffScreenCanvas.clipRect(mRect);
                }

                // A full repaint clears the cache and paints the base photo and every object
                // except the newest.
                if (mDrawAllObjects) {
                    mOffScreenCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                    if (mUseBitmap == true && mBasePhoto != null) {
                        if( !mBasePhoto.isRecycled() ) {
                            mOffScreenCanvas.drawBitmap(mBasePhoto,null, mRect, mPaint);
                        }
                    }

                    // 最新の1個以外のオブジェクトは全て描画
                    drawObjects(mOffScreenCanvas);
                }

                // オブジェクト描画中および選択中にはフィルタをかけない
                canvas.drawBitmap(mOffScreenBitmap, mRect, mRect, (mPaintingFlag || mLayoutEditor.isEditing() == true)?null:mPaint);

                // While an object is drawn or edited, the clip widens to the whole surface, so the
                // newest object and the overlay images can extend past mRect.
                if( mPaintingFlag == true || mLayoutEditor.isEditing() == true )
                {
                    canvas.clipRect(mCanvasRect,Region.Op.REPLACE);
                }
                // 最新の1個は常に描画
                drawLastObject(canvas);

                // Overlay images are drawn only for non-null rectangles, which stopLayoutEdit
                // clears.
                if( mRegionRect != null && mRegionBitmap != null )
                {
                    canvas.drawBitmap(mRegionBitmap,null, mRegionRect, null);
                }

                if( mHandleRect != null && mHandleBitmap != null )
                {
                    canvas.drawBitmap(mHandleBitmap,null, mHandleRect, null);
                }

                if( mInvertRect != null )
                {
                    if( mIsInvert == true )
                    {
                        if(mInvertBtnBitmap_on != null)
                        {
                            canvas.drawBitmap(mInvertBtnBitmap_on,null, mInvertRect, null);
                        }
                    }else
                    {
                        if(mInvertBtnBitmap_off != null)
                        {
                            canvas.drawBitmap(mInvertBtnBitmap_off,null, mInvertRect, null);
                        }
                    }
                }

                // Restores the mRect clip after the full-surface drawing, before the frame is
                // posted.
                if( mPaintingFlag == true || mLayoutEditor.isEditing() == true )
                {
                    canvas.clipRect(mRect,Region.Op.REPLACE);
                }

                // The cache rebuild flag is cleared only after a frame has been posted.
                mHolder.unlockCanvasAndPost(canvas);

                // すべてを描画するフラグ解除
                mDrawAllObjects = false;
            }
        }

        public void surfaceChanged (SurfaceHolder holder, int format, int width, int height){
            // Records the surface bounds used as the wide clip, then draws the first frame for the
            // new size.
            mCanvasRect = new Rect(0,0,width,height);
            doDraw();
        }
        public void surfaceCreated(SurfaceHolder holder) {

        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        /**
         * Before the device rotates, an unfinished drawing gesture is stopped. An unfixed text
         * whose dialog is not open is removed with its order code, so no placeholder is left
         * behind.
         */
        public void prepareDeviceRotate()
        {
            if( mPaintingFlag == true )
            {
                mPaintingFlag = false;
                switch (mEditObject) {
                    case 3: // 文字
                        // キャンセルされたら最後の文字オブジェクトをダメにする
                        if(mArtText != null) {
                            if( mArtText.isFixed() == false )
                            {
                                if (mStringInputDialog.isShowing() == false) {
                                    mTextArray.remove(mTextArray.size() - 1);
                                    mObjectOrder.remove(mObjectOrder.size() - 1);
                                }
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Recycles the cache and overlay bitmaps and nulls them. A later doDraw would build a new
         * cache, but the overlay images would no longer be drawn.
         */
        public void release()
        {
            if( mOffScreenBitmap != null )
            {
                mOffScreenBitmap.recycle();
                mOffScreenBitmap = null;
            }

            if( mHandleBitmap != null )
            {
                mHandleBitmap.recycle();
                mHandleBitmap = null;
            }

            if( mRegionBitmap != null )
            {
                mRegionBitmap.recycle();
                mRegionBitmap = null;
            }

            if( mInvertBtnBitmap_off != null )
            {
                mInvertBtnBitmap_off.recycle();
                mInvertBtnBitmap_off = null;
            }

            if( mInvertBtnBitmap_on != null )
            {
                mInvertBtnBitmap_on.recycle();
                mInvertBtnBitmap_on = null;
            }
        }
    }
}
