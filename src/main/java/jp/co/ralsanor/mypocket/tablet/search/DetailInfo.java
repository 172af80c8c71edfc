/*
 * Shows the stored details of one file or movie-album entry, loaded once the screen has bound to
 * MyPocketService. The binding starts LoadTask. It reads the file or movie info, the large
 * thumbnail, tag and person names and, for photos under group "0", the share and SNS state into a
 * Detail, then fills the views on the UI thread. mFileName is set only after a successful load,
 * and both the preview and the download actions do nothing until then. DownloadTask queues the
 * file through the service's download manager and reports a failed reply with
 * CommonUtils.errorHandle.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MovieInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PersonList;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;

/**
 * 詳細情報画面<br>
 *
 * The details of one file or movie (name, movie time, date, place, tags, scenes, person tags, summary,
 * folder, share and public settings) with its large thumbnail. A tap on the thumbnail opens the preview
 * with the extras this screen was started with.
 */
public class DetailInfo extends RootActivity {

    /** SNS bits of the public setting and the marks shown for them. */
    private static final int[] SNS_BITS = { PhfrEntry.SNS_ID_TWITTER, PhfrEntry.SNS_ID_FACEBOOK, PhfrEntry.SNS_ID_MIXI, PhfrEntry.SNS_ID_PHOTOFRIEND };
    /**
     * Parallel to SNS_BITS by index: setSnsImage loops over SNS_BITS.length and reads this array
     * with the same index, so both arrays must keep the same length and order.
     */
    private static final int[] SNS_ICONS = { R.drawable.ic_twitter, R.drawable.ic_facebook,
            R.drawable.ic_mixi, R.drawable.ic_photofriend };

    /**
     * Null until onServiceConnected and again after a disconnect; onClick checks it before
     * starting a download.
     */
    private MyPocketService mService;
    private String mFileId;
    private String mGroupId;
    private boolean mIsMovie;
    /**
     * Stays null until LoadTask finishes with a name, which keeps startPreview and the download
     * button inert while loading or after a failed load.
     */
    private String mFileName;
    private ImageViewTouch mTouchView;
    private View mThumbnailLayout;
    /**
     * Kept so onDestroy can cancel a load still running; a cancelled AsyncTask does not run
     * onPostExecute, so views are not touched after destruction.
     */
    private LoadTask mTask;

    /**
     * Shows one mark per SNS bit set in snsBits (1 Twitter, 2 Facebook, 4 mixi, 0x80000 photo friend),
     * replacing the marks the layout held.
     */
    public static void setSnsImage(int snsBits, LinearLayout layout) {
        // Clearing first means a repeated call replaces the marks instead of adding to them. A
        // value of 0 leaves the layout empty, and a value with the Twitter and mixi bits shows
        // those two marks in SNS_BITS order.
        layout.removeAllViews();
        for (int i = 0; i < SNS_BITS.length; i++) {
            if ((snsBits & SNS_BITS[i]) != 0) {
                ImageView image = new ImageView(layout.getContext());
                image.setImageResource(SNS_ICONS[i]);
                layout.addView(image);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_info);

        Intent intent = getIntent();
        mFileId = intent.getStringExtra("file_id");
        mGroupId = intent.getStringExtra("sharegroup_id");
        // "0" stands for no share group; it is passed to every file-manager call, and only with
        // "0" are the share and SNS states read.
        if (mGroupId == null) mGroupId = "0";
        mIsMovie = intent.getBooleanExtra("is_movie_album", false);

        mTouchView = (ImageViewTouch) findViewById(R.id.detail_touch_view);
        mThumbnailLayout = findViewById(R.id.detailinfo_content);
        findViewById(R.id.download_btn).setOnClickListener(this);

        // Nothing loads here; the details are fetched only after the binding delivers the service,
        // in mConnection.
        bindService(new Intent(this, MyPocketService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) mTask.cancel(true);
        // Unbinding here pairs with the bindService call in onCreate.
        unbindService(mConnection);
        super.onDestroy();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each connection starts and stores a new LoadTask, so the screen fills only after the
            // service is available.
            mService = ((MyPocketService.MyPocketBinder) service).getService();
            mTask = new LoadTask();
            mTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public int getThumbnailLayoutWidth() {
        return mThumbnailLayout.getWidth();
    }

    public int getThumbnailLayoutHeight() {
        return mThumbnailLayout.getHeight();
    }

    /**
     * Opens the preview of this file: movies in MoviePreview, photos in PhotoPreview with the extras
     * this screen received (index, search flag and key), which brings back a preview this screen came
     * from.
     */
    public void startPreview() {
        // Until a load has succeeded there is no name to decide between movie and photo, so the
        // call does nothing.
        if (mFileName == null) return;
        Intent intent = new Intent();
        // Copies every extra this screen received, so the preview gets the same index and search
        // values it was started with.
        intent.putExtras(getIntent());
        // A movie album is always opened as a movie; otherwise the file name decides through
        // MyPocketUtils.
        if (mIsMovie || MyPocketUtils.isMovie(mFileName)) {
            intent.setClass(this, MoviePreview.class);
            intent.putExtra("movie_file_id", mFileId);
            intent.putExtra("movie_file_name", mFileName);
        } else if (MyPocketUtils.isPhotoFromMyPocket(mFileName)) {
            intent.setClass(this, PhotoPreview.class);
            // With this flag an existing PhotoPreview in the task is brought to the front instead
            // of a new one being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            // A name that is neither a movie nor a MyPocket photo opens nothing, and this screen
            // stays open.
            return;
        }
        startActivity(intent);
        // Finishing means Back from the preview does not return to this screen.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_info_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_preview) {
            startPreview();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.download_btn) {
            // Taps before the service is bound or before the details have loaded are ignored.
            if (mService != null && mFileName != null) new DownloadTask().execute();
        } else {
            super.onClick(v);
        }
    }

    /** What the screen shows, read from the managers. */
    private static class Detail {
        /**
         * The manager's reply, kept so onPostExecute can report an error when name stays null.
         */
        Result result;
        String name;
        /**
         * -1 hides the movie-time row; it is replaced only for movie albums and for files whose
         * name is a movie.
         */
        int movieTime = -1;
        Date shotDate;
        Date modified;
        String latitude;
        String longitude;
        /**
         * These lists start empty but are replaced by the info getters, which is why every later
         * use checks them for null.
         */
        List<String> tagIds = new ArrayList<String>();
        List<String> sceneIds = new ArrayList<String>();
        List<String> faceIds = new ArrayList<String>();
        String summary;
        String folder;
        Bitmap bitmap;
        List<String> tagNames = new ArrayList<String>();
        List<String> personNames = new ArrayList<String>();
        PhfrEntry state;
        PhfrEntry sns;
    }

    private class LoadTask extends AsyncTask<Void, Void, Detail> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.detailinfo_progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Detail doInBackground(Void... params) {
            Detail d = new Detail();
            // The movie branch fills no scene or face ids, so those lists stay empty and no person
            // names are looked up.
            if (mIsMovie) {
                MovieInfo info = mService.getMovieManager().getMovieInfo(mFileId);
                d.result = info;
                // Status 1 is treated as success; on any other status the Detail returns with name
                // null, which onPostExecute handles as a failure.
                if (info == null || info.getStatus() != 1) return d;
                d.name = info.getMovieName();
                d.movieTime = info.getMovieTime();
                d.shotDate = info.getShotDate();
                d.modified = info.getModified();
                d.latitude = info.getLatitude();
                d.longitude = info.getLongitude();
                d.tagIds = info.getTagIdList();
                d.summary = info.getSummary();
                d.folder = info.getBreadcrumbs();
            } else {
                FileInfo info = mService.getFileManager().getFileInfo(mFileId, mGroupId);
                d.result = info;
                if (info == null || info.getStatus() != 1) return d;
                d.name = info.getFileName();
                if (MyPocketUtils.isMovie(d.name)) d.movieTime = info.getMovieTime();
                d.shotDate = info.getShotDate();
                d.modified = info.getModified();
                d.latitude = info.getLatitude();
                d.longitude = info.getLongitude();
                d.tagIds = info.getTagIdList();
                d.sceneIds = info.getSceneIdList();
                d.faceIds = info.getFaceIdList();
                d.summary = info.getSummary();
                d.folder = info.getBreadcrumbs();
            }
            // The thumbnail request is built from the name and modified date read above, so it can
            // only be made after the info call.
            FileInfo thumb = mService.getFileManager().getLargeThumbnail("https", mFileId, d.name, 0, null,
                    d.modified, mGroupId);
            if (thumb != null) d.bitmap = thumb.getBitmap();
            // Each tag's title is added when the file's id list contains that tag's id. Names
            // therefore follow the order of the full tag list, not the file's id order, and an
            // unknown id adds nothing.
            if (d.tagIds != null && !d.tagIds.isEmpty()) {
                EntryList tags = mService.getTagInfoList();
                if (tags != null && tags.getStatus() == 1) {
                    for (EntryList.Entry e : tags.getEntryList()) {
                        if (d.tagIds.contains(e.getTagId())) d.tagNames.add(e.getTitle());
                    }
                }
            }
            if (d.faceIds != null && !d.faceIds.isEmpty()) {
                // Faces are matched to person tags the same way, so names follow the person list's
                // order.
                PersonList persons = mService.getPersonTagManager().getPersonList();
                if (persons != null && persons.getStatus() == 1) {
                    for (PersonList.Person p : persons.getPersonList()) {
                        if (d.faceIds.contains(p.getId())) d.personNames.add(p.getTitle());
                    }
                }
            }
            // Share and SNS state are read only for MyPocket photos outside share groups; for
            // every other file d.state stays null and onPostExecute clears those views.
            if (MyPocketUtils.isPhotoFromMyPocket(d.name) && "0".equals(mGroupId)) {
                d.state = mService.getPhotoShareManager().getState(mFileId);
                // a public photo's SNS bits, read as PublicSetting reads them
                if (d.state != null && d.state.getStatus() == 1 && d.state.getPrivacy() == 1) {
                    d.sns = mService.getPhotoPrivacyManager().getSnsInfo(mFileId);
                }
            }
            return d;
        }

        @Override
        protected void onPostExecute(Detail d) {
            findViewById(R.id.detailinfo_progress).setVisibility(View.GONE);
            // A null name means the load failed or returned a bad status; errorHandle runs only
            // when there was a reply to report.
            if (d.name == null) {
                if (d.result != null) CommonUtils.errorHandle(DetailInfo.this, d.result, true);
                return;
            }
            mFileName = d.name;
            if (d.bitmap != null) mTouchView.setImageBitmap(d.bitmap);
            setText(R.id.detailinfo_text_filename, d.name);

            // Example: a movieTime of 125 gives 125 / 60 = 2 and 125 % 60 = 5, shown as "2:05".
            findViewById(R.id.detailinfo_movie_time_row).setVisibility(d.movieTime >= 0 ? View.VISIBLE : View.GONE);
            if (d.movieTime >= 0) {
                setText(R.id.detailinfo_text_movie_time,
                        String.format("%d:%02d", d.movieTime / 60, d.movieTime % 60));
            }

            // The shot date when the file has one, else the date it was updated.
            Date date = d.shotDate != null ? d.shotDate : d.modified;
            ((TextView) findViewById(R.id.detailinfo_date_label)).setText(
                    d.shotDate != null ? R.string.detailinfo_shot_date : R.string.detailinfo_modified);
            // The pattern comes from the F103 string resource; with neither date present the field
            // is left empty.
            setText(R.id.detailinfo_text_date,
                    date == null ? "" : new SimpleDateFormat(getString(R.string.F103)).format(date));

            // The place row is shown only when both coordinates are non-empty, written as
            // "latitude, longitude".
            boolean hasPlace = d.latitude != null && d.latitude.length() > 0
                    && d.longitude != null && d.longitude.length() > 0;
            findViewById(R.id.detailinfo_place_row).setVisibility(hasPlace ? View.VISIBLE : View.GONE);
            if (hasPlace) setText(R.id.detailinfo_text_place, d.latitude + ", " + d.longitude);

            setText(R.id.detailinfo_text_tag, join(d.tagNames));
            List<String> scenes = new ArrayList<String>();
            // Id and name arrays are parallel by index, so scene names appear in resource order.
            // An id not in the resource list is skipped.
            String[] sceneIds = getResources().getStringArray(R.array.scene_edit_list_id);
            String[] sceneNames = getResources().getStringArray(R.array.scene_edit_list_name);
            for (int i = 0; i < sceneIds.length; i++) {
                if (d.sceneIds != null && d.sceneIds.contains(sceneIds[i])) scenes.add(sceneNames[i]);
            }
            setText(R.id.detailinfo_text_scene, join(scenes));
            setText(R.id.detailinfo_text_personal_tag, join(d.personNames));
            setText(R.id.detailinfo_text_summary, d.summary);
            setText(R.id.detailinfo_text_directory, d.folder);

            LinearLayout publicLayout = (LinearLayout) findViewById(R.id.detailinfo_photo_public);
            TextView shareView = (TextView) findViewById(R.id.detailinfo_photo_share);
            // Without a successful share state the marks and share text are cleared. Without a
            // successful SNS reply, 0 is passed, leaving no marks.
            if (d.state != null && d.state.getStatus() == 1) {
                setSnsImage(d.sns != null && d.sns.getStatus() == 1 ? d.sns.getSnsId() : 0, publicLayout);
                shareView.setText(d.state.getSharePrivacy() != 0 ? R.string.detailinfo_shared
                        : R.string.detailinfo_not_shared);
            } else {
                publicLayout.removeAllViews();
                shareView.setText(null);
            }
        }
    }

    /**
     * Null text is shown as an empty string, so a missing summary or folder clears the view.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text == null ? "" : text);
    }

    /**
     * Example: ["a", "b"] gives "a, b"; an empty list gives "", which clears the field.
     */
    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }

    /** Queues this file in the download queue, as the preview's download does. */
    private class DownloadTask extends AsyncTask<Void, Void, Result> {
        private CommonDialog.ProgressWindow mProgress;

        @Override
        protected void onPreExecute() {
            mProgress = new CommonDialog.ProgressWindow(DetailInfo.this);
            mProgress.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            // Status 1 means the list is queued and null is returned; any other status returns the
            // list itself as the Result to report.
            EntryList list = mService.getFileManager().createDownloadList(mFileId, 0, mGroupId);
            if (list.getStatus() == 1) {
                mService.getDownloadManager().addDownloadFiles(
                        new ArrayList<DownloadManager.DownloadInfo>(list.getDownloadInfoList()));
                return null;
            }
            return list;
        }

        @Override
        protected void onPostExecute(Result result) {
            // The progress window is dismissed first so an error dialog from errorHandle is not
            // covered by it.
            mProgress.dismiss();
            if (result != null) {
                CommonUtils.errorHandle(DetailInfo.this, result, true);
            }
        }
    }
}
