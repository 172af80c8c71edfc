/*
 * Shows the comments of a shared photo as rows of a ListView, optionally under a header holding
 * the photo, file name, download button and a no-comment label, and turns horizontal flings on the
 * list into next or previous navigation on the hosting SharePhotoDetail. Rows live in an internal
 * list changed through addItem, addItemAll and clearItem, and the inner adapter reads that same
 * list, so callers must call notifyDataSetChanged after any change. Each row view is built or
 * recycled in getItemView and filled in setupItemView. The context passed in must be the
 * SharePhotoDetail activity itself, because it is cast to that type.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoDetail.ListItem;

public class SharePhotoDetailCommentList {
	private Context mContext;
	private SharePhotoDetail mSharePhotoDetail;
	private ListView mListView;
	private List<ListItem> mListItem;
	private MyAdapter mMyAdapter;
	private static SimpleDateFormat mDateFormat;
	private boolean mIsParent;
	MyGestureListener myGestureListener;
	protected ProgressBar mProgress;
	protected ImageView mImageView;
	protected TextView mFileName;
	protected TextView mShareMName;
	protected Button mDownload;
	protected TextView mNoComment;

    /**
     * The header is added before setAdapter, an order older ListView versions require. Its widgets
     * are looked up once and kept in the protected fields, with the no-comment label starting
     * hidden. The touch listener is set on the whole list so that swipes are detected over any
     * row.
     */
    SharePhotoDetailCommentList(Context context, ListView listView, View headerView) {
    	mListView = listView;
    	mContext = context;
    	mSharePhotoDetail =(SharePhotoDetail)mContext;
        mListItem = new ArrayList<ListItem>();
        if (headerView != null) {
            mListView.addHeaderView(headerView);
            mProgress = (ProgressBar) headerView.findViewById(R.id.progressbar_sync);
            mImageView = (ImageView) headerView.findViewById(R.id.imageview_show);
            mFileName = (TextView) headerView.findViewById(R.id.textview_filename);
            mShareMName = (TextView) headerView.findViewById(R.id.textview_share_m_name);
            mDownload = (Button) headerView.findViewById(R.id.button_download);
            mNoComment = (TextView) headerView.findViewById(R.id.textview_no_comment);
            mNoComment.setVisibility(View.GONE);
        }
        mDateFormat = new SimpleDateFormat(mContext.getString(R.string.F102));
        mMyAdapter = new MyAdapter();
        mListView.setAdapter(mMyAdapter);
        mListView.setBackgroundColor(CommonConstants.COMMON_BACKGROUND_COLOR);
        mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
        myGestureListener = new MyGestureListener(mContext);
        mListView.setOnTouchListener(myGestureListener);
    }

    /**
     * Read by setupItemView on each row, so a change only shows after the rows are redrawn.
     */
    void setParentMode(boolean parent) {
    	mIsParent = parent;
    }

    /**
     * Indexes the internal list directly, so a position outside 0..getItemCount()-1 throws
     * IndexOutOfBoundsException.
     */
    ListItem getItem(int position) {
        return mListItem.get(position);
    }

    void addItem(ListItem item) {
        mListItem.add(item);
    }

    void addItemAll(Collection<? extends ListItem> collection) {
        mListItem.addAll(collection);
    }

    int getItemCount() {
        return mListItem.size();
    }

    void clearItem() {
        mListItem.clear();
    }

    /**
     * Must follow any addItem, addItemAll or clearItem call, since the adapter reads the list live
     * and the ListView only redraws when notified.
     */
    void notifyDataSetChanged() {
        mMyAdapter.notifyDataSetChanged();
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        ListItem item = mListItem.get(position);
        final BaseItemView view;
        // A recycled view is reused only if it is a BaseItemView; anything else gets a freshly
        // inflated row.
        if (convertView instanceof BaseItemView) {
            view = (BaseItemView) convertView;
        } else {
            view = new BaseItemView(mContext);
            view.initViews(mSharePhotoDetail.getLayoutInflater());
        }
        setupItemView(position, item, view);
        return view;
    }

    /**
     * Every widget state is set on each call, because a recycled row would otherwise keep the
     * previous item's visibility, text and listener.
     */
    private void setupItemView(int position, ListItem item, BaseItemView view) {

        /* delete button */
        if (item.deleteFlag) {
            view.buttonDelete.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so row layouts line up whether
            // or not deletion is allowed.
            view.buttonDelete.setVisibility(View.INVISIBLE);
        }
        // The item is stored as the button's tag so the shared click listener can tell which
        // comment was pressed.
        view.buttonDelete.setTag(item);
        view.buttonDelete.setOnClickListener(item.onClickListener);

        view.textViewShareName.setText(item.shareName);
        view.textViewSummary.setText(item.summary);
        view.textViewCommentCount.setText(item.commentCount + "");


        // A missing date is shown as "-" instead of formatted text.
        if (item.issued != null) {
        	view.textViewIssued.setText(mDateFormat.format(item.issued));
        } else {
        	view.textViewIssued.setText("-");
        }

        // ListView offsets positions past the header, so position 0 is the first comment. The icon
        // and count show for parent items and for that first row; for example, a non-parent item
        // at position 3 hides both.
        if (item.parent || position <= 0) {
        	view.iconComment.setVisibility(View.VISIBLE);
        	view.textViewCommentCount.setVisibility(View.VISIBLE);
        } else {
        	view.iconComment.setVisibility(View.GONE);
        	view.textViewCommentCount.setVisibility(View.GONE);
        }

        if (!mIsParent) view.setFocusable(true);
        else view.setFocusable(false);
    }

    /**
     * Row container whose item layout is inflated as its child; initViews must run before the
     * public fields are used, or they stay null.
     */
    private static class BaseItemView extends FrameLayout {
        public TextView textViewShareName;
        public TextView textViewSummary;
        public Button buttonDelete;
        public TextView textViewIssued;
        public TextView textViewCommentCount;
        public ImageView iconComment;

        public BaseItemView(Context context) {
            super(context);
        }

        protected void initViews(LayoutInflater inflater) {
            inflateLayout(inflater);
            textViewShareName = (TextView) findViewById(R.id.textview_share_name);
            textViewSummary = (TextView) findViewById(R.id.textview_summary);
            textViewCommentCount = (TextView) findViewById(R.id.textview_comment_count);
            textViewIssued = (TextView) findViewById(R.id.textview_issued);
            buttonDelete = (Button) findViewById(R.id.button_delete);
            iconComment = (ImageView) findViewById(R.id.icon_comment);
        }

        protected void inflateLayout(LayoutInflater inflater) {
            inflater.inflate(R.layout.share_photo_detail_item, this);
        }
    }

    private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListItem.size();
		}

		@Override
		public Object getItem(int position) {
			return SharePhotoDetailCommentList.this.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}

    }

    /**
     * Forwards each touch on the list to a GestureDetector, which calls back into onFling on this
     * same object.
     */
    private class MyGestureListener extends SimpleOnGestureListener implements OnTouchListener {

    	GestureDetector gDetector;
    	public MyGestureListener(Context context) {
    		this(context, null);
    	}

    	public MyGestureListener(Context context, GestureDetector gDetector){
    		if(gDetector == null) {
    			gDetector = new GestureDetector(context, this);
    		}
    		this.gDetector = gDetector;
    	}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			if(e1 == null || e2 == null)
				return result;
			float chagedX = Math.abs(e2.getX() - e1.getX());
			float chagedY = Math.abs(e2.getY() - e1.getY());
			if(chagedX > chagedY && chagedX > 100) {
				if(e1.getX() > e2.getX()) {
					mSharePhotoDetail.goNext();
				} else {
					mSharePhotoDetail.goPrev();
				}
				result = true;
			}
			return result;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
	    	return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns whatever the detector reports; a true result, as after a handled fling,
			// stops the ListView from processing that event, while false lets normal scrolling and
			// clicks continue.
			return gDetector.onTouchEvent(event);
		}
    }
}
