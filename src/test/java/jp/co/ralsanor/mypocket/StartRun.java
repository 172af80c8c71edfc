package jp.co.ralsanor.mypocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import stubserver.StubServer;

/**
 * The runner of the `start` command (not a test: surefire runs it only when named, -Dtest=StartRun). It starts the
 * stub server with the account it is given (-Dstart.user, -Dstart.password), plays the host's part (providers, the
 * service binding), launches the app's launcher activity as Android does (ACTION_MAIN, CATEGORY_LAUNCHER), follows
 * the screens the app opens by itself, and writes what the last one shows: start.out/screen.txt (title and visible
 * texts) and start.out/screen.png (the visible views drawn as boxes and texts from their laid-out positions).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartRun {

    @Test
    public void start() throws Exception {
        // With an empty user, no account is added to the stub server.
        String user = System.getProperty("start.user", "");
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        StubServer.start();
        if (!user.isEmpty()) {
            StubServer.addAccount(user, System.getProperty("start.password", ""));
        }
        TestSupport.registerHostProviders();
        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(app, MyPocketService.class);
        // The service is created and its binder registered, so later bindService calls from the
        // app's screens receive it.
        MyPocketService service = Robolectric.buildService(MyPocketService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyPocketService.class), service.onBind(serviceIntent));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // The launcher's class name from the resolved activity is set explicitly, so
        // TestSupport.open can load it from the component.
        launch.setClassName(app.getPackageName(), launcher.activityInfo.name)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Activity top = TestSupport.open(launch);
        // Each started activity replaces top; the loop ends when nextStarted finds nothing within
        // its ten-second wait.
        for (Intent next; (next = nextStarted(app)) != null; ) {
            top = TestSupport.open(next);
        }
        report(top, out);
    }

    /** The next screen the app opens, waiting for its background work (up to 10 s), or null. */
    private static Intent nextStarted(Application app) throws InterruptedException {
        // Each round drains the main looper, takes the next started intent and sleeps 50 ms. An
        // intent without a component is taken off the queue and skipped.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private static void report(Activity activity, File out) throws Exception {
        // The looper is drained first so posted layout or text updates reach the views before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<View> shown = new ArrayList<View>();
        collect(root, shown);
        try (PrintWriter w = new PrintWriter(new File(out, "screen.txt"), StandardCharsets.UTF_8.name())) {
            w.println("Screen: " + activity.getClass().getName());
            w.println("Title: " + activity.getTitle());
            for (View v : shown) {
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    w.println("  " + ((TextView) v).getText().toString().trim().replace("\n", "\n  "));
                }
            }
        }
        // Headless mode is set before any AWT class draws, so no display is needed.
        System.setProperty("java.awt.headless", "true");
        // BufferedImage rejects a zero size, hence the minimum of 1.
        BufferedImage image = new BufferedImage(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        int[] at = new int[2];
        for (View v : shown) {
            v.getLocationInWindow(at);
            Drawable background = v.getBackground();
            // The first matching case wins: a Button gets blue, then a ColorDrawable background
            // its colour, then an ImageView grey, and otherwise no fill.
            Color fill = v instanceof Button ? new Color(0x1E88E5)
                    : background instanceof ColorDrawable ? new Color(((ColorDrawable) background).getColor())
                    : v instanceof ImageView ? new Color(0x9E9E9E) : null;
            // A CompoundButton is a Button but is left unfilled; it gets a grey outline below
            // instead.
            if (fill != null && !(v instanceof CompoundButton)) {
                g.setColor(fill);
                g.fillRect(at[0], at[1], v.getWidth(), v.getHeight());
            }
            if (v instanceof Button && !(v instanceof CompoundButton)) {
                // each button with its edge, so that buttons side by side show as separate ones
                g.setColor(Color.WHITE);
                g.drawRect(at[0], at[1], v.getWidth() - 1, v.getHeight() - 1);
                g.setColor(new Color(0x0D47A1));
                g.drawRect(at[0] + 1, at[1] + 1, v.getWidth() - 3, v.getHeight() - 3);
            }
            if (v instanceof EditText || v instanceof CompoundButton) {
                g.setColor(Color.GRAY);
                g.drawRect(at[0], at[1], v.getWidth() - 1, v.getHeight() - 1);
            }
            if (v instanceof TextView) {
                // Text is white on a filled box and black otherwise. Each line is drawn 6 px in
                // and 18 px below the one before, starting 18 px below the view's top.
                g.setColor(fill != null && !(v instanceof CompoundButton) ? Color.WHITE : Color.BLACK);
                int y = at[1] + 18;
                for (String line : ((TextView) v).getText().toString().split("\n")) {
                    g.drawString(line, at[0] + 6, y);
                    y += 18;
                }
            }
        }
        g.dispose();
        ImageIO.write(image, "png", new File(out, "screen.png"));
    }

    private static void collect(View v, List<View> shown) {
        // A hidden or zero-size view is skipped together with its whole subtree. Parents are added
        // before their children, so the children are drawn over them.
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        shown.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), shown);
            }
        }
    }
}
