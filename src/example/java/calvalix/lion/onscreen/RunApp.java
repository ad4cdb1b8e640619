/*
 * Runs the app end to end under Robolectric and prints what each stage shows. It opens whichever
 * activity the package's launch intent names and reports the settings controls. It clicks the
 * toggle, then builds and starts the service from the intent that the click recorded. Finally it
 * reads that service's foreground notification and walks the window manager's added views,
 * reporting the lions and the full-screen flag of the window that holds them. Each stage needs the
 * one before: the service intent exists only after the click, and the overlay window only after
 * the service is created.
 */
package calvalix.lion.onscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The README's run command: starts the app in Robolectric, its host here, as a launcher and the
 * system would, and prints what the settings screen and the overlay show. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The runners restart themselves at each crossing's end: frames advance only with the clock
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent, so the run follows whatever activity
        // the package declares as launcher; setup() runs the lifecycle through onResume, so the
        // button label is already set.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Button toggle = screen.findViewById(R.id.btn_toggle_overlay);
        CheckBox fullScreen = screen.findViewById(R.id.chk_fullscreen);
        System.out.println("Settings screen: button \"" + toggle.getText() + "\", speed " + ((SeekBar) screen.findViewById(R.id.seek_speed)).getProgress()
                + ", " + fullScreen.getText() + " " + fullScreen.isChecked());

        toggle.performClick();
        // Robolectric only records the intent passed to startService and creates nothing, so the
        // next line builds the service from that intent, with start flags 0 and start id 1.
        Intent asked = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(Class.forName(asked.getComponent().getClassName()).asSubclass(Service.class), asked).create().startCommand(0, 1).get();
        // The label already reads stop here because the click handler relabels at once, before any
        // service has run.
        System.out.println("Button now: \"" + toggle.getText() + "\"");

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Reads the first action's title; the service test expects exactly one action, the dismiss
        // action.
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + " [" + notification.actions[0].title + "]");

        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windowManager.getViews()) {
            // Other added windows lack the first lion and are skipped.
            if (window.findViewById(R.id.img_lion1) == null) {
                continue;
            }
            for (int lionId : new int[] {R.id.img_lion1, R.id.img_lion2, R.id.img_lion3_funny}) {
                ImageView lion = window.findViewById(lionId);
                AnimationDrawable frames = (AnimationDrawable) lion.getDrawable();
                // getDuration(0) is the first frame's time; a lion with no view animation stays
                // where it is, which the service test expects of the third lion.
                System.out.println("Lion " + app.getResources().getResourceEntryName(lionId) + ": " + frames.getNumberOfFrames() + " frames of " + frames.getDuration(0) + " ms"
                        + (lion.getAnimation() == null ? ", in place" : ", crossing in " + lion.getAnimation().getDuration() + " ms"));
            }
            int flags = ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
            // The flag is present only when the full-screen setting was on when the overlay
            // started.
            System.out.println("Overlay window full screen: " + ((flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0));
        }
    }
}
