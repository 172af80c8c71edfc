/*
 * Checks the action log's round trip with the stub server. An action added through the
 * ActionLogManager singleton is stored as a row of the actionlog table. sendActionLogTask posts it
 * as XML and removes the row once the server answers. A second test silences the log server and
 * checks that a send returns within a minute and leaves the row queued. queuedRows opens
 * actionlog.db read-only by its path, so it counts rows apart from the manager.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Actions are queued in actionlog.db, posted to the action-log URL and dropped once the server accepts them. */
@RunWith(RobolectricTestRunner.class)
public class ActionLogManagerTest {

    @Test
    public void queuedActionIsPostedAndDeletedOnErrorCodeZero() {
        MyPocketService service = TestSupport.loggedInService();
        // The count is taken first so the check can expect exactly one new post, whatever the
        // server already holds.
        int before = StubServer.actionLogs().size();

        ActionLogData data = new ActionLogData();
        data.setActDate(ActionLogUtil.getActDate());
        data.setActId(9);
        data.setFileName("beach-action.jpg");
        ActionLogManager.getInstance().addActionLog(data);
        // Adding only queues the action: one row is in the table before any send.
        assertEquals(1, queuedRows());

        // The send is called on the test thread, and the assertions right after it expect the post
        // and the delete to be done.
        ActionLogManager.getInstance().sendActionLogTask();

        List<String> logs = StubServer.actionLogs();
        assertEquals(before + 1, logs.size());
        String xml = logs.get(logs.size() - 1);
        // The act id is compared through getActIdText, the form the XML carries.
        assertTrue(xml, xml.contains("<act_id>" + data.getActIdText() + "</act_id>"));
        assertTrue(xml, xml.contains("beach-action.jpg"));
        // the cocoa id was read from the user service and sent with the action
        String cocoaId = MyPocketUtils.getPreferenceCocoaId(Util.getSharedPreferences(service, TestSupport.USER));
        assertTrue(cocoaId.length() > 0);
        assertTrue(xml, xml.contains(cocoaId));
        assertEquals(0, queuedRows());
    }

    @Test
    public void aSilentLogServerDoesNotHoldTheQueueForever() throws Exception {
        TestSupport.loggedInService();
        ActionLogData data = new ActionLogData();
        data.setActDate(ActionLogUtil.getActDate());
        data.setActId(9);
        data.setFileName("silent-action.jpg");
        // The send gets its own thread so that join can bound the wait instead of the test
        // blocking on the server.
        Thread send = new Thread(ActionLogManager.getInstance()::sendActionLogTask);
        // The server is silenced before the action is queued, and finally restores it so later
        // tests get answers again.
        StubServer.silenceActionLog(true);
        try {
            ActionLogManager.getInstance().addActionLog(data);
            send.start();
            // join waits at most 60 * 1000 ms, one minute, and isAlive then tells whether the send
            // came back by itself.
            send.join(60 * 1000);
            assertFalse("the send still waits for the server", send.isAlive());
        } finally {
            StubServer.silenceActionLog(false);
        }
        // the unanswered action stays queued for the next send
        assertEquals(1, queuedRows());
    }

    private static int queuedRows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("actionlog.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // count(*) always yields exactly one row, so moveToFirst succeeds even on an empty table;
        // the cursor and the database are both closed.
        try (Cursor c = db.rawQuery("select count(*) from actionlog", null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }
}
