/*
 * Animates lions over the whole screen from a service: two lions run across the screen in opposite
 * directions at random heights, and a third plays a 40-frame loop in place. onCreate reads the
 * speed setting and the display size before showOverlay, because the setup methods build their
 * frame timings and pixel translations from those fields. A foreground notification's dismiss
 * action broadcasts to mReceiver, which stops the service. onDestroy then removes the view and the
 * notification and clears the running flag.
 */
package calvalix.lion.onscreen.FMS_service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import calvalix.lion.onscreen.FMS_util.PrefUtil;
import calvalix.lion.onscreen.R;
import calvalix.lion.onscreen.activity.FMSLion_SettingsActivity;
import calvalix.lion.onscreen.app.AppEnvironment;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * This Service handles the lion overlay
 */
public class DesignOverlayService extends Service {
    /**
     * The notification's dismiss PendingIntent and mReceiver's IntentFilter both use this string,
     * so they must match for the dismiss button to stop the service.
     */
    private static final String ACTION_DISMISS = "planet.mouse.onscreen.ACTION_DISMISS";

    private static final int NOTIFICATION_ID = 10000;

    private ImageView mDesignlion1, mDesignlion2, mDesignLion3_Funny;
    private NotificationManager mNotificationManager;
    private WindowManager mWindowManager;
    private MediaPlayer mp;
    private AsyncTaskRunner runner;
    private View mRootView;

    private int device_width;
    private int device_height;

    private long run_duration;

    private int[] resArray_funny;

    private int[] arr_lion1, arr_lion2;
    private String lion_sound;
    private int frame_duration;

    private TranslateAnimation anim_top_bottom;

    public static Intent createIntent(Context context) {
        return new Intent(context, DesignOverlayService.class);
    }

    LinearLayout lltt;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stash overlay active status
        AppEnvironment.INSTANCE.setOverlayServiceRunning(true);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        SharedPreferences speedSetting = getSharedPreferences("pref_speed", MODE_PRIVATE);
        frame_duration = speedSetting.getInt("mouse_speed", 80);
        // A higher stored speed gives shorter frames: the default 80 becomes 200 - 80 = 120 ms per
        // frame, and a stored 200 gives 0.
        frame_duration = 200 - frame_duration;
        // Crossing time grows with frame time at 100 ms per frame millisecond, so 120 * 8000 / 80
        // = 12000 ms at the default. The product is computed in int before it is widened to long.
        run_duration = (frame_duration * 8000) / 80;

        registerReceiver(mReceiver, new IntentFilter(ACTION_DISMISS));

        showNotification();

        mRootView = LayoutInflater.from(this).inflate(R.layout.service_design_overlay_rainbowlion, null, false);
        mDesignlion1 = mRootView.findViewById(R.id.img_lion1);
        mDesignlion2 = mRootView.findViewById(R.id.img_lion2);
        mDesignLion3_Funny = mRootView.findViewById(R.id.img_lion3_funny);

        // The size must be read before showOverlay, since the runs start and end at these pixel
        // edges and device_height bounds the random heights.
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        device_width = size.x;
        device_height = size.y;

        Log.v("width", device_width + "");
        Log.v("height", device_height + "");

        showOverlay();
        registerReceiver(mReceiver, new IntentFilter(ACTION_DISMISS));
        showNotification();
    }

    ///////////////////////////////////////////running right lion/////////////////////////////
    public void setupLeftToRightLion() {

        // Only the first frame is decoded here, to take its pixel size; that size sets how far
        // off-screen the run starts and how low the lion may be placed.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.lion1_1);
        final int img_width = bd.getBitmap().getWidth();
        final int img_height = bd.getBitmap().getHeight();

        arr_lion1 = new int[10];
        for (int i = 0; i < 10; i++) {
            try {
                // Resolves lion1_1 through lion1_10 by name; if getId throws for a missing name,
                // the catch logs it and that slot stays 0.
                arr_lion1[i] = getId("lion1_" + String.format("%d", i + 1), R.drawable.class);
                Log.v("-->>>>> ", "lion1_" + String.format("%d", i + 1));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < 10; i++) {
            animation.addFrame(getResources().getDrawable(arr_lion1[i]), frame_duration);
        }

        animation.setOneShot(false);
        mDesignlion1.setImageDrawable(animation);
        animation.start();

        // These are absolute pixel offsets: starting at -img_width puts the lion just past the
        // left edge, and ending at device_width takes it just past the right edge, so it enters
        // and leaves fully hidden.
        final TranslateAnimation anim_leftright1 = new TranslateAnimation(-img_width, device_width, 0, 0);
        anim_leftright1.setDuration(run_duration);


        mDesignlion1.startAnimation(anim_leftright1);


        anim_leftright1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                int min = 0;
                // Keeps one and a half image heights clear at the bottom; a 1920 px screen with a
                // 200 px image gives max = 1920 - 300 = 1620, so y is 0..1620. If max is negative,
                // nextInt gets a non-positive bound and throws.
                int max = device_height - (img_height + (img_height / 2));

                // Restart the run at a random height
                Random r = new Random();
                int y = r.nextInt(max - min + 1) + min;


                mDesignlion1.setTranslationY(y);
                // Starting the same animation again from its own end listener repeats the run
                // indefinitely.
                mDesignlion1.startAnimation(anim_leftright1);


            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

///////////////////////////////////////////running left lion/////////////////////////////

    public void setupRightToLeftLion() {

        // Mirrors setupLeftToRightLion with the lion2_ frames on mDesignlion2, running from
        // device_width to -img_width.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.lion2_1);
        final int img_width = bd.getBitmap().getWidth();
        final int img_height = bd.getBitmap().getHeight();

        arr_lion2 = new int[10];
        for (int i = 0; i < 10; i++) {
            try {
                arr_lion2[i] = getId("lion2_" + String.format("%d", i + 1), R.drawable.class);
                Log.v("-->>>>> ", "lion2_" + String.format("%d", i + 1));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < 10; i++) {
            animation.addFrame(getResources().getDrawable(arr_lion2[i]), frame_duration);
        }

        animation.setOneShot(false);
        mDesignlion2.setImageDrawable(animation);

        animation.start();


        final TranslateAnimation anim_rightleft2 = new TranslateAnimation(device_width, -img_width, 0, 0);
        anim_rightleft2.setDuration(run_duration);

        mDesignlion2.startAnimation(anim_rightleft2);

        anim_rightleft2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                int min = 0;
                // The margin here is two full image heights, 1920 - 400 = 1520 for a 200 px image.
                int max = device_height - (img_height + img_height);

                Random r = new Random();
                int y = r.nextInt(max - min + 1) + min;

                mDesignlion2.setTranslationY(y);
                mDesignlion2.startAnimation(anim_rightleft2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The overlay is built entirely in onCreate, so a start command adds nothing;
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stash overlay active status
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);
        unregisterReceiver(mReceiver);
        // dismissOverlay still needs mRootView at this point, because it removes the view before
        // clearing the field.
        dismissOverlay();
        cancelNotification();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * All three animated views are set up while the root view is still detached, then addView
     * attaches the whole layout at once.
     */
    private void showOverlay() {
        setupLeftToRightLion();
        setupRightToLeftLion();


        setupBottomFunnyLion();

        // Add lions into window
        mWindowManager.addView(mRootView, createDefaultSystemWindowParams(PrefUtil.isFullScreen(this)));
    }


    ///////////////////////////////////////////funny lion running/////////////////////////////
    public void setupBottomFunnyLion() {

        // Resolves playing_lion_1 through playing_lion_40. This lion never moves; it only cycles
        // frames, so one cycle at the default 120 ms takes 40 * 120 = 4800 ms.
        resArray_funny = new int[40];
        for (int i = 0; i < 40; i++) {
            try {
                resArray_funny[i] = getId("playing_lion_" + String.format("%d", i + 1), R.drawable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        final AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < 40; i++) {
            animation.addFrame(getResources().getDrawable(resArray_funny[i]), frame_duration);
        }

        animation.setOneShot(false);
        mDesignLion3_Funny.setImageDrawable(animation);

        animation.start();
    }


    /**
     * Builds the same 40-frame playing_lion_ loop as setupBottomFunnyLion, spread over the
     * AsyncTask stages. onPreExecute creates the drawable, doInBackground adds the frames, and
     * onPostExecute attaches and starts it.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        AnimationDrawable animation;
        private String resp;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Sleeping..."); // Calls onProgressUpdate()
            try {
                for (int i = 0; i < 40; i++) {
                    // If getId throws for a missing name, the loop ends early and keeps only the
                    // frames added before it.
                    animation.addFrame(getResources().getDrawable(getId("playing_lion_" + String.format("%d", i + 1), R.drawable.class)), frame_duration);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return resp;
        }


        @Override
        protected void onPostExecute(String result) {
            animation.setOneShot(false);
            mDesignLion3_Funny.setImageDrawable(animation);


            animation.start();
        }


        @Override
        protected void onPreExecute() {
            animation = new AnimationDrawable();

        }


        @Override
        protected void onProgressUpdate(String... text) {
        }

    }


    /**
     * removeView is given the same reference that showOverlay added, so it has to run before the
     * field is nulled.
     */
    private void dismissOverlay() {
        // Remove lions from the window
        mWindowManager.removeView(mRootView);
        mRootView = null;

        mDesignlion1 = null;
        mDesignlion2 = null;

        runner = null;

    }

    private void showNotification() {
        // Build notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_big_text)))
                    .setSmallIcon(R.drawable.ic_notification).setOngoing(true).setContentTitle(getString(R.string.notification_title)).setContentText(getString(R.string.notification_small_text)).setContentIntent(getNotificationIntent(null));
        // The dismiss button sends the ACTION_DISMISS broadcast, while tapping the notification
        // body opens the settings activity through the null-action intent.
        mBuilder.addAction(R.drawable.ic_action_clear, getString(R.string.notification_action_dismiss), getNotificationIntent(ACTION_DISMISS));

        // Put notification on foreground
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    private void cancelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * A null action builds an activity PendingIntent for FMSLion_SettingsActivity; any other
     * action builds a broadcast PendingIntent for that string. Both use request code 0 with
     * FLAG_CANCEL_CURRENT, so an earlier matching PendingIntent is cancelled and replaced.
     */
    private PendingIntent getNotificationIntent(String action) {
        PendingIntent intent;
        if (action == null) {
            Intent startMainActivityIntent = FMSLion_SettingsActivity.createIntent(this);
            intent = PendingIntent.getActivity(this, 0, startMainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            Intent actionIntent = new Intent(action);
            intent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return intent;
    }

    /**
     * Covers the full screen with MATCH_PARENT in both directions as a system overlay; the
     * full-screen preference adds FLAG_LAYOUT_IN_SCREEN, and otherwise no flags are set.
     */
    private static WindowManager.LayoutParams createDefaultSystemWindowParams(boolean isFullScreen) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, (isFullScreen ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : 0), PixelFormat.TRANSLUCENT);

        // This replaces the TRANSLUCENT format given to the constructor with an explicit
        // 8-bit-per-channel RGBA format.
        lp.format = PixelFormat.RGBA_8888;

        return lp;
    }

    /**
     * Registered for ACTION_DISMISS; stopSelf leads to onDestroy, which unregisters this receiver
     * and removes the overlay.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_DISMISS:
                    stopSelf();
                    break;
            }
        }
    };
    // To identify images programatically.
    public static int getId(String resourceName, Class<?> c) {

        try {
            // Reads a static int field by name, such as a member of R.drawable, with a null
            // receiver because the field is static. Any failure, including no field of that name,
            // is rethrown as a RuntimeException carrying the name and the class.
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: " + resourceName + " / " + c, e);
        }
    }


}
