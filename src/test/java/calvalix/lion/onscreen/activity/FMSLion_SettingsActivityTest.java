/*
 * Tests each settings control by changing it, then starting a fresh overlay with the service
 * test's helpers to see the effect. The running flag is reset before each test, and frames are
 * paused so starting an overlay does not keep the looper busy.
 */
package calvalix.lion.onscreen.activity;

import static calvalix.lion.onscreen.FMS_service.DesignOverlayServiceTest.assertFrames;
import static calvalix.lion.onscreen.FMS_service.DesignOverlayServiceTest.startOverlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import calvalix.lion.onscreen.FMS_service.DesignOverlayService;
import calvalix.lion.onscreen.R;
import calvalix.lion.onscreen.app.AppEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class FMSLion_SettingsActivityTest {
    private FMSLion_SettingsActivity mActivity;

    @Before
    public void openScreen() {
        ShadowChoreographer.setPaused(true);
        // The running flag outlives each test's service
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);
        // setup() runs through onResume, so the label already reflects the reset flag.
        mActivity = Robolectric.buildActivity(FMSLion_SettingsActivity.class).setup().get();
    }

    @Test
    public void buttonStartsTheOverlayAndStopsItWhileItRuns() {
        Button button = mActivity.findViewById(R.id.btn_toggle_overlay);
        assertEquals(mActivity.getString(R.string.button_start), button.getText().toString());
        // With the flag false the click requests a start; the service is only recorded, not
        // created, so the flag stays false.
        button.performClick();
        assertEquals(DesignOverlayService.class.getName(), shadowOf(mActivity).getNextStartedService().getComponent().getClassName());
        assertEquals(mActivity.getString(R.string.button_stop), button.getText().toString());

        // Creating the service sets the flag, so a newly opened screen reads it in onResume and
        // shows stop, and its click requests a stop instead.
        startOverlay();
        button = Robolectric.buildActivity(FMSLion_SettingsActivity.class).setup().get().findViewById(R.id.btn_toggle_overlay);
        assertEquals(mActivity.getString(R.string.button_stop), button.getText().toString());
        button.performClick();
        assertEquals(DesignOverlayService.class.getName(), shadowOf(mActivity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void speedSetsTheNextOverlaysFrameAndCrossingTimes() {
        SeekBar speed = mActivity.findViewById(R.id.seek_speed);
        assertEquals(80, speed.getProgress());
        // The listener stores 150 at once, so the overlay started next reads it: frames drop from
        // 120 ms to 50 ms and the crossing from 12000 ms to 5000 ms.
        speed.setProgress(150);

        View root = startOverlay();
        assertFrames(root, R.id.img_lion1, 10, 50);
        assertEquals(5000, root.findViewById(R.id.img_lion1).getAnimation().getDuration());
    }

    @Test
    public void untickedFullScreenLeavesTheWindowOutOfLayoutInScreen() {
        CheckBox fullScreen = mActivity.findViewById(R.id.chk_fullscreen);
        assertTrue(fullScreen.isChecked());
        // The box starts ticked by default; the click unticks it, and the listener stores false
        // before the overlay starts.
        fullScreen.performClick();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) startOverlay().getLayoutParams();
        assertFalse(fullScreen.isChecked());
        // The window must carry none of the layout-in-screen bits once full screen is off.
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }
}
