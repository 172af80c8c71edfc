/*
 * Uploads files for a fresh account, queues them with DownloadManager as the list screens do, and
 * waits for the saved copies found by Browse.local. The first test lists a saved file, opens it,
 * and deletes it through the multiple-selection screen. The second queues eight files, taps the
 * ongoing progress notification's view, and checks that the queue ends before the last file is
 * saved.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.AbsListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

/** The download queue saves files; DownloadFileList lists, opens and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileListTest {

    @Test
    public void downloadedFilesAreListedOpenedAndDeleted() throws Exception {
        MyPocketService service = Browse.service();
        String file = Browse.upload(service, null, "b13saved.txt");
        // the queue, as the lists' download button fills it
        service.getDownloadManager().addDownloadFiles(
                service.getFileManager().createDownloadList(file, 0, "0").getDownloadInfoList());
        // length() > 0 requires the content to have been written, not just the file to exist.
        TestSupport.waitFor(() -> Browse.local("b13saved.txt") != null && Browse.local("b13saved.txt").length() > 0);

        // as the settings menu opens it
        DownloadFileList list = Browse.open(DownloadFileList.class, new Intent());
        AbsListView rows = Browse.list(list, "b13saved.txt");
        Browse.tap(rows, "b13saved.txt");
        // Tapping a saved row is expected to start an ACTION_VIEW intent whose data path names
        // that file.
        Intent view = TestSupport.next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File shown = new File(view.getData().getPath());
        assertEquals("b13saved.txt", shown.getName());

        TestSupport.click(list, R.id.button_multiple);
        DownloadListMultiple multiple = TestSupport.nextScreen(DownloadListMultiple.class);
        AbsListView checks = Browse.list(multiple, "b13saved.txt");
        Browse.tap(checks, "b13saved.txt");
        TestSupport.click(multiple, R.id.button_delete);
        Browse.yes();
        // Waits for the very file the viewer was given to disappear, then checks that no copy
        // remains anywhere Browse.local searches.
        TestSupport.waitFor(() -> !shown.exists());
        assertNull(Browse.local("b13saved.txt"));
    }

    @Test
    public void theProgressNotificationCancelsTheRestOfTheQueue() throws Exception {
        MyPocketService service = Browse.service();
        List<DownloadManager.DownloadInfo> queue = new ArrayList<DownloadManager.DownloadInfo>();
        for (int i = 0; i < 8; i++) {
            String file = Browse.upload(service, null, "b13queued" + i + ".txt");
            queue.addAll(service.getFileManager().createDownloadList(file, 0, "0").getDownloadInfoList());
        }
        service.getDownloadManager().addDownloadFiles(queue);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the first file is saved and a notification is posted, so the queue is under
        // way when the notification is tapped.
        TestSupport.waitFor(() -> Browse.local("b13queued0.txt") != null && !shadowOf(notifications).getAllNotifications().isEmpty());

        // the status bar shows the progress notification; the user taps it
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's RemoteViews are inflated into a real view and added to the window
        // manager as an overlay, so the view can take a tap.
        View shown = progress.contentView.apply(service, new FrameLayout(service));
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(shown,
                new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        TestSupport.tap(shown.findViewById(R.id.layout_progress), "the progress notification");
        // the queue ends (the progress notification gives way to the result) without the last files
        TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .noneMatch(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) != 0));
        // The eighth and last queued file is never saved, because the tap cancelled the rest of
        // the queue.
        assertNull(Browse.local("b13queued7.txt"));
    }
}
