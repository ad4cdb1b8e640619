/*
 * Robolectric tests that create the overlay service the way the system would and check what it
 * produces: the notification posted under id 10000, the overlay window's type and flags, each
 * lion's frame animation and crossing, the random restart heights, the dismiss and tap actions,
 * and the getId name lookup. startOverlay, overlayViews and assertFrames are public and static, so
 * the settings-screen tests reuse them to see how a setting changes the next overlay. No speed is
 * stored in a fresh test environment, so the timings asserted here are the default speed's.
 */
package calvalix.lion.onscreen.FMS_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import calvalix.lion.onscreen.R;
import calvalix.lion.onscreen.activity.FMSLion_SettingsActivity;
import calvalix.lion.onscreen.app.AppEnvironment;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DesignOverlayServiceTest {

    @Before
    public void pauseFrames() {
        // The runners restart at each crossing's end: frames advance only with the clock, so idling ends
        ShadowChoreographer.setPaused(true);
    }

    /** The windows added through the window manager, the overlay's among them. */
    public static List<View> overlayViews(Context service) {
        // Robolectric's window manager records every view added through it, so the service's
        // overlay window can be found without any access to the service's fields.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** Starts the service as the system does and returns its overlay window. */
    public static View startOverlay() {
        View overlay = null;
        // Only create() is called: the window appears from service creation alone. The assertNull
        // below fails if more than one window holds the first lion.
        for (View view : overlayViews(Robolectric.buildService(DesignOverlayService.class).create().get())) {
            if (view.findViewById(R.id.img_lion1) != null) {
                assertNull(overlay);
                overlay = view;
            }
        }
        assertNotNull(overlay);
        return overlay;
    }

    @Test
    public void startShowsNotificationAndWindowWithThreeLions() {
        View root = startOverlay();
        // Creating the service is enough to set the app-wide flag.
        assertTrue(AppEnvironment.INSTANCE.isOverlayServiceRunning());

        Context context = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000);
        // An ongoing notification cannot be swiped away while the overlay runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(context.getString(R.string.notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.notification_small_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.notification_big_text), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(1, notification.actions.length);
        assertEquals(context.getString(R.string.notification_action_dismiss), notification.actions[0].title.toString());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);

        // At the default speed of 80, each frame of every lion lasts 120 ms and the first two
        // lions cross in 12000 ms, while the third, with 40 frames, has no crossing and stays in
        // place.
        assertFrames(root, R.id.img_lion1, 10, 120);
        assertFrames(root, R.id.img_lion2, 10, 120);
        assertFrames(root, R.id.img_lion3_funny, 40, 120);
        assertEquals(12000, root.findViewById(R.id.img_lion1).getAnimation().getDuration());
        assertEquals(12000, root.findViewById(R.id.img_lion2).getAnimation().getDuration());
        assertNull(root.findViewById(R.id.img_lion3_funny).getAnimation());
    }

    public static void assertFrames(View root, int lionId, int frames, int frameTime) {
        // getDuration(0) is the time of frame 0; isRunning shows that the frame animation was
        // started, not just attached.
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) root.findViewById(lionId)).getDrawable();
        assertEquals(frames, animation.getNumberOfFrames());
        assertEquals(frameTime, animation.getDuration(0));
        assertTrue(animation.isRunning());
    }

    @Test
    public void runnersRestartAtRandomHeightWithinTheScreen() {
        View root = startOverlay();
        Point size = new Point();
        ((WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

        // The bound is the screen height less one and a half lion heights for the first lion and
        // two for the second; with an 800 px screen and a 100 px lion this gives 650 and 600.
        // Integer maths multiplies first, so a 101 px lion gives 151, not 150.
        assertCrossingsRestartBelow(root.findViewById(R.id.img_lion1), size.y - lionHeight(R.drawable.lion1_1) * 3 / 2);
        assertCrossingsRestartBelow(root.findViewById(R.id.img_lion2), size.y - lionHeight(R.drawable.lion2_1) * 2);
    }

    private static int lionHeight(int drawable) {
        // The first frame's bitmap height, in pixels for the test's display density, stands for
        // the lion's height.
        return ((BitmapDrawable) RuntimeEnvironment.getApplication().getResources().getDrawable(drawable)).getBitmap().getHeight();
    }

    private static void assertCrossingsRestartBelow(View lion, int top) {
        boolean moved = false;
        // Each pass ends one crossing and checks the restart; 200 passes give a random height many
        // chances to leave 0, which the final assertion requires at least once.
        for (int pass = 0; pass < 200; pass++) {
            Animation crossing = lion.getAnimation();
            // The first call starts the crossing at time 0 and the second reaches its full
            // duration, which ends it and fires its end listener.
            crossing.getTransformation(0, new Transformation());
            crossing.getTransformation(crossing.getDuration(), new Transformation());

            // The same crossing starts again, at a height from 0 to the top of the range
            assertSame(crossing, lion.getAnimation());
            assertFalse(crossing.hasEnded());
            // Every restart height must lie from 0 up to the bound, inclusive.
            assertTrue(lion.getTranslationY() >= 0 && lion.getTranslationY() <= top);
            moved |= lion.getTranslationY() != 0;
        }
        assertTrue(moved);
    }

    @Test
    public void dismissActionStopsServiceAndRemovesOverlay() throws Exception {
        // The controller is kept so the test can later destroy the service, as the system would
        // after it stops itself.
        ServiceController<DesignOverlayService> controller = Robolectric.buildService(DesignOverlayService.class).create();
        DesignOverlayService service = controller.get();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(10000));

        // Fires the dismiss action's pending intent, which Robolectric delivers to the service.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        // The window's first layout holds the queue until a frame: let the clock run past it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The system destroys a service that stopped itself
        controller.destroy();
        // After destruction the window is gone, the notification is cancelled and the running flag
        // is cleared.
        assertTrue(overlayViews(service).isEmpty());
        assertNull(shadowOf(notifications).getNotification(10000));
        assertFalse(AppEnvironment.INSTANCE.isOverlayServiceRunning());
    }

    @Test
    public void notificationTapOpensSettings() throws Exception {
        DesignOverlayService service = Robolectric.buildService(DesignOverlayService.class).create().get();

        // contentIntent is what a tap on the notification body sends.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FMSLion_SettingsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void getIdResolvesDrawableNamesAndNamesUnknownOnes() {
        // getId looks a name up in the given R class; an unknown name must throw, with the name in
        // the message, so a missing resource can be told apart from others.
        assertEquals(R.drawable.playing_lion_40, DesignOverlayService.getId("playing_lion_40", R.drawable.class));
        try {
            DesignOverlayService.getId("lion1_11", R.drawable.class);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("lion1_11"));
        }
    }
}
