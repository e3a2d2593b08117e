/*
 * The start (README: mvn -q test -Dtest=Start): the host's part under Robolectric. It launches
 * SplashActivity on a Samsung device with the game-service stand-in, lets the splash video end,
 * follows every activity that is started, answers the EULA and custom-mode screens as a new user
 * would, and writes a PNG of each screen to target/screens/ while printing its class name. With the
 * server stand-in up, it then runs the pulling job the splash scheduled and follows the badge's
 * link to the notice page; the next launch shows the fetched EULA.
 */
package com.samsung.android.gametuner.thin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.activity.DeepLinkManagementActivity;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        ServerStandIn server = ServerStandIn.start();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(activity);
        VideoView video = activity.findViewById(R.id.videoView);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        for (int step = 0; step < 10; step++) {
            idle();
            Intent next = shadowOf(host.app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle();
            show(activity);
            if (activity.findViewById(R.id.ll_eula_agree) != null) {
                activity.findViewById(R.id.ll_eula_agree).performClick();
            } else if (activity.findViewById(R.id.btn_yes) != null) {
                activity.findViewById(R.id.btn_yes).performClick();
            }
        }
        RecyclerView games = activity.findViewById(R.id.rc_games);
        for (int i = 0; games != null && i < 50 && games.getAdapter().getItemCount() <= 2; i++) {
            Thread.sleep(100);
            idle();
        }
        closeDrawer(activity);
        show(activity);

        // The pulling job SplashActivity scheduled, run as the system would: notices and the EULA
        // come from the server stand-in, and the badge notification's link opens the notice page.
        host.runJob(4096);
        host.runJob(8192);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
        }
        idle();
        server.stop();
        for (Notification badge : shadowOf(notifications).getAllNotifications()) {
            System.out.println("badge: " + badge.number + " new notices");
            Intent link = shadowOf(badge.contentIntent).getSavedIntent();
            link.setComponent(host.app.getPackageManager().resolveActivity(link, 0).activityInfo.getComponentName());
            Activity deepLink = Robolectric.buildActivity(DeepLinkManagementActivity.class, link).setup().get();
            activity = Robolectric.buildActivity(MainActivity.class, shadowOf(deepLink).getNextStartedActivity()).setup().get();
            idle();
            closeDrawer(activity);
            show(activity);
        }

        // The next launch routes to the EULA the job fetched.
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        idle();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
    }

    private static void closeDrawer(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START, false);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = activity.getClass().getSimpleName();
        File file = new File(dir, String.format("%02d-%s.png", dir.list().length, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name + " -> " + file);
    }
}
