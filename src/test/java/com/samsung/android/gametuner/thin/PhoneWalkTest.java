/*
 * Walks a new user by touch from the splash video through the EULA, the following screens, the
 * main screen's drawer pages, a game's store link and that game's settings, on a 360 by 740 dp
 * phone. Before each touch, fits walks the whole window and fails on any shown control that has
 * zero size or lies outside the window without a scrolling parent. settle then advances the main
 * looper about one second in 16 ms steps and draws each frame. next() opens the activity the app
 * started next, so the walk follows the order the app itself chooses.
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.android.gametuner.thin.activity.SplashActivity;
import com.samsung.android.gametuner.thin.host.GameTunerHost;
import com.samsung.android.gametuner.thin.host.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** A new user's way from the start by touch, on a phone of 360 by 740 dp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PhoneWalkTest extends HostTest {

    /**
     * Kept in a field because next() reads the started activities from host.app.
     */
    private GameTunerHost host;

    /** Fails on a shown control or text of the window that is 0 px or leaves the window. */
    private static void fits(View view) {
        // Hidden views are skipped, and so is a closed drawer: a DrawerLayout child with a nonzero
        // gravity is a drawer, and while closed it sits outside the window by design, so neither
        // it nor its children are checked.
        if (view.getVisibility() != View.VISIBLE || view.getParent() instanceof DrawerLayout
                && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != 0
                && !((DrawerLayout) view.getParent()).isDrawerOpen(view)) {
            return;
        }
        // A clickable list view does not count as a control itself, but its rows are still checked
        // by the recursion below.
        boolean control = view.isClickable() && !(view instanceof AbsListView)
                || view instanceof TextView && ((TextView) view).length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        // At xhdpi the window is 720 by 1480 px, so a 40 px wide button placed at x 700 ends at
        // 740 and fails the check with this description.
        String place = view.getClass().getSimpleName() + " " + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "") + " at " + at[0] + "," + at[1]
                + " " + view.getWidth() + "x" + view.getHeight() + " in " + window.getWidth() + "x" + window.getHeight();
        if (control && (view.getWidth() == 0 || view.getHeight() == 0)) fail("0 px: " + place);
        // A view under a scrolling parent may be scrolled out of the window, so only the zero-size
        // check applies to it.
        if (control && !scrolled(view) && (at[0] < 0 || at[1] < 0
                || at[0] + view.getWidth() > window.getWidth() || at[1] + view.getHeight() > window.getHeight())) {
            fail("off the screen: " + place);
        }
        // Children are checked even when the parent is not a control, so text inside a plain
        // layout is still covered.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fits(((ViewGroup) view).getChildAt(i));
        }
    }

    private static boolean scrolled(View view) {
        // All ancestors are walked, not only the direct parent, because a row can sit several
        // layouts deep inside a list or scroll view.
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p instanceof ScrollView || p instanceof AbsListView || p instanceof android.support.v7.widget.RecyclerView) return true;
        }
        return false;
    }

    /**
     * Checks the window that holds the control, scrolls the control into sight as a finger would,
     * then touches its middle.
     */
    private static void tap(View control) {
        // The whole window is checked before each touch, not just the control that is touched.
        fits(control.getRootView());
        // Passing true scrolls any scrolling ancestor at once, so the control is inside the window
        // before its location is read.
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // The touch point is the centre in window coordinates: a 200 by 80 control at 40,100 is
        // touched at 140,140.
        float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point and time go to the root view, so drawers and scroll
        // views can intercept them as they would a real finger.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            control.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        settle(control.getRootView());
    }

    /** Lets one second pass, drawing the window each frame, so that slides and drawers come to rest. */
    private static void settle(View window) {
        // The bitmap matches the window size; a window of zero width or height would make
        // createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each give 960 ms of looper time.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /**
     * If the app started nothing, next is null and the test fails on getComponent().
     */
    private Activity next() throws Exception {
        Intent next = shadowOf(host.app).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The Games page's row of the game, once the list has loaded, as the window lays it out. */
    private static View gameRow(Activity main, String title) throws Exception {
        // The list loads on another thread, so each of up to 50 tries settles the looper and then
        // sleeps 100 ms of real time, giving about 5 s in all before failing.
        ViewGroup games = main.findViewById(R.id.rc_games);
        for (int i = 0; i < 50; i++) {
            settle(games.getRootView());
            for (int c = 0; c < games.getChildCount(); c++) {
                TextView shown = games.getChildAt(c).findViewById(R.id.textView_title);
                // Only rows that are laid out are searched, so the game must be showing in the
                // list.
                if (shown != null && title.contentEquals(shown.getText())) return games.getChildAt(c);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no game " + title);
    }

    private static Dialog dialog(Activity activity, String tag) {
        // Pending transactions are run first, so a dialog fragment that was shown through a commit
        // can be found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static View menuItem(Activity main, int position) {
        // position is a child index, so it counts the rows that are laid out, not adapter
        // positions.
        return ((ViewGroup) main.findViewById(R.id.lv_nav_menu)).getChildAt(position);
    }

    private static View toolbarNavigation(Activity main) {
        android.support.v7.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The first ImageButton child of the toolbar is taken as the drawer button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no drawer button");
    }

    @Test
    public void everyScreenFromTheStartFitsAPhoneAndTakesItsTouches() throws Exception {
        // The host is not put into custom mode, so the walk starts as a new user.
        host = GameTunerHost.samsung();
        ServerStandIn server = ServerStandIn.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            fits(splash.getWindow().getDecorView());
            // No video plays here, so its completion listener is called by hand; that is what
            // moves the splash screen on.
            shadowOf((VideoView) splash.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
            idle();
            tap(next().findViewById(R.id.ll_eula_agree));
            // The screen started after agreeing is opened without a touch, and the one it starts
            // in turn holds btn_yes.
            next();
            tap(next().findViewById(R.id.btn_yes));
            Activity main = next();
            // Waiting for the Road Racer row means the game list has loaded before the agreement
            // dialog is looked up.
            gameRow(main, "Road Racer");

            // That dialog's tag is the Class's toString(), which is "class " followed by the full
            // class name.
            tap(dialog(main, com.samsung.android.gametuner.thin.fragment.FaAgreementDialogFragment.class.toString())
                    .findViewById(R.id.btn_apply));
            // Menu rows 1, 2 and 0 lead to the notice, settings and games pages, as the tag checks
            // confirm.
            tap(menuItem(main, 1));
            assertEquals("NoticeTabFragment", main.getFragmentManager().findFragmentById(R.id.container).getTag());
            fits(main.getWindow().getDecorView());
            // Choosing a page closes the drawer, so the toolbar button opens it again before the
            // next menu row is touched.
            tap(toolbarNavigation(main));
            tap(menuItem(main, 2));
            assertEquals("SettingsTabFragment", main.getFragmentManager().findFragmentById(R.id.container).getTag());
            tap(main.findViewById(R.id.textView_open_source));
            // The open-source screen is only checked for fit; the walk carries on from the main
            // screen's drawer.
            fits(next().getWindow().getDecorView());
            tap(toolbarNavigation(main));
            tap(menuItem(main, 0));

            // The row is looked up again because the Games page was built anew when the walk came
            // back to it.
            View racer = gameRow(main, "Road Racer");
            tap(main.findViewById(R.id.btn_go));
            assertTrue(shadowOf(host.app).getNextStartedActivity().getDataString().startsWith("samsungapps://ProductDetail/"));
            tap(racer.findViewById(R.id.iv_setting));
            Activity settings = next();
            tap(settings.findViewById(R.id.rl_help));
            tap(dialog(settings, "tag_feature_guide").findViewById(R.id.rl_btn_close));
            tap(settings.findViewById(R.id.btn_save));
            // Saving brings up the termination popup, and applying it must leave com.example.racer
            // in the service's stopped list.
            tap(dialog(settings, "tag_termination_popup").findViewById(R.id.btn_apply));
            assertTrue(host.service.stopped.contains("com.example.racer"));
        } finally {
            server.stop();
        }
    }
}
