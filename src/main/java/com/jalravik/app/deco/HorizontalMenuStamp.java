/*
 * Builds a stamp picker with a row of category buttons and a gallery of the chosen category's
 * stamps. init must be called after construction: it inflates R.layout.stamp_menu, creates one
 * button per name in R.array.stamp_category_names with the button id as category index, and fills
 * the gallery for category 0. Category and stamp clicks rebuild or refocus the gallery and report
 * the shared mCurStampInfo and mSize to the OnSelectStampListener. mFocus remembers the selected
 * stamp index for each category, so returning to a category restores it, and reconstruct rebuilds
 * the gallery on the UI thread after about one second.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalravik.app.artobjects.ArtStampInfo;

import java.io.File;

// スタンプ用メニュー
public class HorizontalMenuStamp extends LinearLayout implements View.OnClickListener{

	private Context mContext;
	// スタンプのカテゴリボタンのレイアウト
	private LinearLayout mGalleryParent;
	// リスナー
	private OnSelectStampListener mListener = null;
	// 現在選択しているStamp情報
	private ArtStampInfo mCurStampInfo = new ArtStampInfo();
	// スタンプのデータ表示項目
	private StampBindData[] mBindDatas = null;
	/**
	 * Button of the current category; its id is the category index, and init sets it to the first
	 * button.
	 */
	private Button mSelectedCategory;
	/**
	 * Remembered stamp index for each category, indexed by category id.
	 */
	private int[] mFocus;
	/**
	 * Index into mBindDatas of the stamp whose frame is shown.
	 */
	private int mFocusPosition = 0;
	// スタンプの大きさ
	private int mSize;
	/**
	 * init assigns this to mSize, and nothing else in this class changes it.
	 */
	private final int SIZE_DEFAULT=3;

	public HorizontalMenuStamp(Context context) {
		super(context);
		mContext = context;
	}

	public HorizontalMenuStamp(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
	}

	public int init(File dir) {

		// レイアウトをロードする
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.stamp_menu, this);

		mGalleryParent = (LinearLayout)layout.findViewById(R.id.layout_stamp);
		LinearLayout category_layout = (LinearLayout)layout.findViewById(R.id.layout_stamp_category);

		// 追加ボタンの処理
		layout.findViewById(R.id.stamp_undo).setOnClickListener(new OnUndo());

		// Stampのカテゴリー数分ボタンを生成
		String[] array_category = getResources().getStringArray(R.array.stamp_category_names);

		// Every category starts with its first stamp selected.
		mFocus = new int[array_category.length];
		for(int i=0; i < array_category.length; i++) {
			initCategoryButton(i, category_layout, array_category[i]);
			mFocus[i] = 0;
		}
		// 最初のカテゴリのStampを表示
		initStamp(0, mFocus[0]);

		mSize = SIZE_DEFAULT;

		return array_category.length;
	}

	// カテゴリボタンクリック
	@Override
	public void onClick(View v) {

		// Setting a background can replace the padding with the drawable's own padding, so the
		// bottom padding is read first and reapplied to all four sides.
		int padding = mSelectedCategory.getPaddingBottom();
		mSelectedCategory.setBackgroundResource(R.drawable.btn_global_action_common);
		mSelectedCategory.setTextColor(Color.parseColor("#888888"));
		mSelectedCategory.setPadding(padding, padding, padding, padding);

		// This must change before initStamp, because setFocusItem saves the focus under
		// mSelectedCategory's id and it must already be the new category.
		mSelectedCategory = (Button)v;

		padding = mSelectedCategory.getPaddingBottom();
		mSelectedCategory.setBackgroundResource(R.drawable.btn_global_action_common_on);
		mSelectedCategory.setTextColor(Color.parseColor("#FFFFFF"));
		mSelectedCategory.setPadding(padding, padding, padding, padding);

		// Restores the stamp last focused in the clicked category.
		initStamp(v.getId(), mFocus[v.getId()]);
		// スタンプ表示状態・サイズ
		if(mListener!=null){
			mListener.onSelectStamp(this, mCurStampInfo, mSize);
		}
	}

	// カテゴリの文字列を設定
	private void initCategoryButton(int id, LinearLayout parent, String category_name) {
		//レイアウトのロード
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.stamp_category_item, null);

		Button button = (Button)layout.findViewById(R.id.stamp_category);
		button.setId(id);
		button.setText(category_name);
		button.setOnClickListener(this);

		// The first button starts highlighted and becomes mSelectedCategory, which onClick and
		// setFocusItem need to be non-null.
		if (id == 0) {
			int padding = button.getPaddingBottom();
			button.setBackgroundResource(R.drawable.btn_global_action_common_on);
			button.setTextColor(Color.parseColor("#FFFFFF"));
			button.setPadding(padding, padding, padding, padding);
			mSelectedCategory = button;
		}
		parent.addView(layout);
	}

	// Stamp画像を設定
	private void initStamp(int category, int focus) {
		if (mBindDatas != null) {
			mBindDatas = null;
		}
		// Each entry in these arrays is itself an array resource for one category, one listing
		// full stamp images and the other menu thumbnails, at matching indexes.
		TypedArray imgs = getResources().obtainTypedArray(R.array.stamp_category_list);
		TypedArray imgs_menu = getResources().obtainTypedArray(R.array.stamp_menu_category_list);

		int stamp_list = imgs.getResourceId(category, 0);
		int stamp_menu_list = imgs_menu.getResourceId(category, 0);
		imgs.recycle();
		imgs_menu.recycle();

		TypedArray res_imgs = getResources().obtainTypedArray(stamp_list);
		TypedArray res_imgs_menu = getResources().obtainTypedArray(stamp_menu_list);
		// Sized from the full-image list; the thumbnail list is read at the same indexes.
		mBindDatas = new StampBindData[res_imgs.length()];
		for(int i=0; i < mBindDatas.length; i++) {
			mBindDatas[i] = new StampBindData(res_imgs.getResourceId(i, 0), res_imgs_menu.getResourceId(i, 0));
		}
		res_imgs.recycle();
		res_imgs_menu.recycle();

		// カテゴリーごとに保存されたフォーカス位置のスタンプを選択する
		mFocusPosition = 0;
		// mFocusPosition was just reset to 0, so this clears the new list's first entry. The item
		// frames are still null here, which setFocusItem's null checks allow, and initStampItems
		// later shows the frame from the mFocus flag.
		setFocusItem(focus);
		setStampinfo(mBindDatas[focus].mResId);

		// Views of the previous category are dropped and rebuilt for the new list.
		mGalleryParent.removeAllViews();
		for(int i=0; i < mBindDatas.length; i++) {
			initStampItems(i, mGalleryParent, i);
		}
	}

	// 各StampのImageViewを初期化
	private void initStampItems(int item_index, LinearLayout parent, int res_id) {
		//レイアウトのロード
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		LinearLayout item_layout = (LinearLayout) inflater.inflate(R.layout.stamp_item, null);
		StampBindData binder = mBindDatas[item_index];
		//Imageの作成
		ImageView image1 = (ImageView)item_layout.findViewById(R.id.ImageView_stamp1);
		binder.mItemFrame = (ItemFrame)item_layout.findViewById(R.id.ItemFrame1);
		// The id is the index into mBindDatas that OnClickStampItem reads back.
		item_layout.setId(res_id);
		item_layout.setOnClickListener(new OnClickStampItem());
		//画像の表示
		image1.setImageResource(binder.mMenuResId);
		if (binder.mFocus) {
			if (binder.mItemFrame != null)
				binder.mItemFrame.setVisibility(View.VISIBLE);
		}
		parent.addView(item_layout);
	}

	// Stampクリック
	private class OnClickStampItem implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int res_id = mBindDatas[v.getId()].mResId;
			// getResourceId returns its default of 0 when an entry is not a resource, so such
			// stamps ignore clicks.
			if (res_id != 0)  {
				setFocusItem(v.getId());
				setStampinfo(res_id);
				//描画状態の変更リスナ
				notifyOnClickStampItem();
			}
		}
	};

	// 元に戻すボタンクリック
	private class OnUndo implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			notifyOnUndo();
		}
	};

	// StampのタイプとリソースIDを設定
	private void setStampinfo(int res_id){
		// The same ArtStampInfo instance is updated in place, so any reference already returned by
		// getStampInfo sees the change.
		mCurStampInfo.type = 1;
		mCurStampInfo.res_id = res_id;
	}

	// ----------------- コールバック処理 ----------------
	//Callback
	public interface OnSelectStampListener {
		void onSelectStamp(View view, ArtStampInfo stamp, int size);
		void onUndo();
	}

	//スタンプが選択された
	private void notifyOnClickStampItem()
	{
		if(mListener!=null)
			mListener.onSelectStamp(this, mCurStampInfo, mSize);
	}

	//元に戻す
	private void notifyOnUndo()
	{
		if(mListener!=null)
			mListener.onUndo();
	}


	// ----------------- 外部向け ----------------
	// リスナーをセットする
	public void setListener(OnSelectStampListener Listener)
	{
		mListener = Listener;
	}

	// 現在のStamp情報を取得
	public ArtStampInfo getStampInfo(){
		return mCurStampInfo;
	}

	public int getSize()
	{
		return mSize;
	}

	// 一定時間待ってからスタンプ表示を作り直す
	public void reconstruct()
	{
		new ReconstructAsync().execute();
	}

	//選択されたスタンプをフォーカスする
	private void setFocusItem(int position){

		StampBindData binder;

		//元のフォーカスを消す
		binder = mBindDatas[mFocusPosition];
		binder.mFocus  = false;
		if (binder.mItemFrame != null) {
			binder.mItemFrame.setVisibility(View.INVISIBLE);
		}

		//新しいフォーカスを表示する
		binder = mBindDatas[position];
		binder.mFocus  = true;
		if (binder.mItemFrame != null) {
			binder.mItemFrame.setVisibility(View.VISIBLE);
		}

		mFocusPosition = position;
		// Also records the choice for the current category so that initStamp can restore it later.
		mFocus[mSelectedCategory.getId()] = position;
	}

	//データ保存
	private class StampBindData {
		public int mResId;
		public int mMenuResId;
		public boolean mFocus;
		//選択状態表示用ビュー
		public ItemFrame mItemFrame;

		StampBindData(int res_id, int menu_res_id) {
			mResId = res_id;
			mMenuResId = menu_res_id;
			mFocus  = false;
		}
	};

	//リコンストラクタ呼び出し用
	private class ReconstructAsync extends AsyncTask<Void, Void, Void>{
		/**
		 * doInBackground sleeps in 10 ms steps until 1000 ms have been counted, which is 100
		 * sleeps; an interrupt is printed and the step is still counted.
		 */
		private final int limit = 1000;
		private final int interval = 10;
		private int wait = 0;
		@Override
		protected Void doInBackground(Void... params) {
			while(wait < limit)
			{
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wait += interval;
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread and rebuilds the gallery for the current category with its
			// saved focus.
			initStamp(mSelectedCategory.getId(), mFocus[mSelectedCategory.getId()]);
			super.onPostExecute(result);
		}
	}
}
