/*
 * Start screen for the lion overlay: one button starts or stops the service, and two controls
 * store the settings the overlay reads when it starts. The button decides from the app-wide
 * running flag, not from its own label, and relabels itself straight after the start or stop
 * request. onResume relabels from the flag, so a screen opened while the service runs shows the
 * stop label. The speed bar stores its progress in the "pref_speed" preferences under
 * "mouse_speed", and the full-screen box stores through PrefUtil.
 */
package calvalix.lion.onscreen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import calvalix.lion.onscreen.FMS_service.DesignOverlayService;
import calvalix.lion.onscreen.FMS_util.PrefUtil;
import calvalix.lion.onscreen.R;
import calvalix.lion.onscreen.app.AppEnvironment;

/**
 * The app's start screen: starts or stops the lions, and sets their speed and full screen.
 */
public class FMSLion_SettingsActivity extends Activity {
    /**
     * Kept because showToggleLabel is called both from the click handler and from onResume, after
     * onCreate has set it.
     */
    private Button mToggleButton;

    public static Intent createIntent(Context context) {
        return new Intent(context, FMSLion_SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mToggleButton = findViewById(R.id.btn_toggle_overlay);
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean running = AppEnvironment.INSTANCE.isOverlayServiceRunning();
                Intent intent = DesignOverlayService.createIntent(FMSLion_SettingsActivity.this);
                if (running) {
                    stopService(intent);
                } else {
                    startService(intent);
                }
                // Shows the state just requested without waiting for the service; the next
                // onResume replaces it with whatever the flag holds.
                showToggleLabel(!running);
            }
        });

        // The overlay reads the speed from here when it starts
        final SharedPreferences speedSetting = getSharedPreferences("pref_speed", MODE_PRIVATE);
        SeekBar speedBar = findViewById(R.id.seek_speed);
        // 80 is used when nothing is stored yet. The listener is attached only after this call, so
        // the restored value is not written back.
        speedBar.setProgress(speedSetting.getInt("mouse_speed", 80));
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step while dragging is saved, not only the final value, since the touch
                // callbacks do nothing; apply() writes in the background, so frequent saves do not
                // block the UI thread.
                speedSetting.edit().putInt("mouse_speed", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CheckBox fullScreenBox = findViewById(R.id.chk_fullscreen);
        // Set before the listener is attached, so restoring the stored value does not call
        // setFullScreen again.
        fullScreenBox.setChecked(PrefUtil.isFullScreen(this));
        fullScreenBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtil.setFullScreen(FMSLion_SettingsActivity.this, isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the label in line with the flag each time the screen returns to the front.
        showToggleLabel(AppEnvironment.INSTANCE.isOverlayServiceRunning());
    }

    private void showToggleLabel(boolean running) {
        mToggleButton.setText(running ? R.string.button_stop : R.string.button_start);
    }
}
