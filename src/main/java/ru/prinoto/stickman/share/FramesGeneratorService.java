/*
 * Renders a saved scene into a video or an animated GIF inside a background intent service. For
 * video, every scene path is loaded and played frame by frame into zero-padded JPEG files in a
 * shared temp folder. A command string naming those files, an optional audio input and the total
 * duration is then handed to ProcessingControlService, together with a pending intent that later
 * starts ShareService. For GIF, every second frame of the first five seconds is encoded in memory,
 * written to a file and announced by a notification that opens the player. Both branches render
 * under a foreground notification that is removed once rendering returns.
 */
package ru.prinoto.stickman.share;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.share.gif.AnimatedGifEncoder;
import ru.prinoto.stickman.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.vp.ProcessingControlService;
import ru.prinoto.stickman.vp.ProcessingService;
import ru.prinoto.stickman.vp.ProcessingService1;
import ru.prinoto.stickman.vp.ProcessingService2;
import ru.prinoto.stickman.widgets.StickmanView;

public class FramesGeneratorService extends CustomIntentService
{
    /**
     * Extra keys read in onHandleIntent; EXTRA_SHARE_DATA is also the key under which the share
     * bundle is forwarded to ShareService.
     */
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SHARE_DATA = "share_data";
    public static final String EXTRA_FORMAT = "format";

    /**
     * Used for this service's foreground notification and also passed to the processing service as
     * its "notif_id".
     */
    public static final int ONGOING_NOTIF_ID = 100500;
    public static final int NOTIF_COMPLETED = 100502;
    public static final int NOTIF_ERROR = 100501;

    /**
     * Values of EXTRA_FORMAT compared in onHandleIntent; any other value, or none, makes the job
     * do nothing.
     */
    public static final String FORMAT_VIDEO = "format_video";
    public static final String FORMAT_GIF = "format_gif";

    private static final String TAG = "FramesGeneratorService";

    private VIDEO_QUALITY mDefaultQuality = VIDEO_QUALITY.AVERAGE;

    public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";

    public static enum VIDEO_QUALITY {
        HD,
        AVERAGE,
        SHITTY
    }

    public static final String YOUTUBE = "youtube";
    public static final String VKONTAKTE = "vkontakte";
    public static final String FACEBOOK = "facebook";
    public static final String SDCARD = "sdcard";

    public FramesGeneratorService() {
        super("frame_generator");
    }

    /**
     * Deletes each entry directly inside the temp generate folder; listFiles() returns null when
     * the folder is missing, and then nothing happens. Frames from an earlier job would otherwise
     * be picked up by the frame%03d input pattern.
     */
    public static void cleanTempImages() {
        final File folder = new File(StickmanApp.INTERNAL_TEMP_GENERATE);
        File[] files = folder.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
    }

    /**
     * Writes each frame of the scene's generated movie as a JPEG numbered from startNumber, so
     * several scenes form one continuous sequence. Returns the movie scene so the caller can read
     * its frame count and playtime, or null when no movie could be generated or the thread was
     * interrupted.
     */
    private Scene generateFrames(Scene scene, int startNumber) throws IOException {
        StickmanView sv = new StickmanView(this, true);
        sv.mDrawBound = false;
        sv.mDefaultMultiplier = 1f;

        Scene movieScene = scene.generateMovie(null);
        if (movieScene == null)
            return null;

        sv.setScene(movieScene);
        int counter = startNumber;
        // showNext() advances the movie one frame and ends the loop when it reports false.
        while (movieScene.showNext()) {
            // Thread.interrupted() clears the interrupt flag, so cancellation is seen once and the
            // partly written frames are left in the folder.
            if (Thread.interrupted())
                return null;
            movieScene.currentFrame().updateBoundingBoxes();
            Bitmap bm = sv.makeBitmapFromCurrentFrame(1f);


            // Pads the number to three digits to match the frame%03d.jpeg pattern in the video
            // command, e.g. 7 gives frame007.jpeg, 42 gives frame042.jpeg and 123 stays
            // frame123.jpeg.
            String addZero = "";
            if (counter < 10) {
                addZero = "00";
            } else if (counter < 100) {
                addZero = "0";
            }
            File imageFile = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "frame" + addZero + counter + ".jpeg");
            Log.d(TAG, imageFile.getName());
            imageFile.createNewFile();
            OutputStream os = new FileOutputStream(imageFile);
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
            // The bitmap is recycled after it has been written, so each frame's memory is freed
            // before the next one is rendered.
            bm.recycle();

            counter++;
        }
        Log.d(TAG, counter + " - frames");
        return movieScene;
    }

    /**
     * Sends STOP_ACTION to each running process whose name starts with "<package>:remote". The
     * last character of the process name picks the target: '1' maps to ProcessingService, '2' to
     * ProcessingService1 and '3' to ProcessingService2.
     */
    private void killActiveProcesses() {
        String ourProcess = getPackageName() + ":remote";
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo pi : manager.getRunningAppProcesses()) {
            if (pi.processName.startsWith(ourProcess)) {
                Intent i = new Intent("ru.prinoto.stickman.vp.STOP_ACTION");
                char num = pi.processName.charAt(pi.processName.length() - 1);
                switch (num) {
                    case '1':
                        i.setClass(this, ProcessingService.class);
                        break;
                    case '2':
                        i.setClass(this, ProcessingService1.class);
                        break;
                    case '3':
                        i.setClass(this, ProcessingService2.class);
                        break;
                }
                startService(i);
                Log.d(TAG, "killing " + pi.processName);
            }
        }
    }

    /**
     * Builds a pending intent for ShareService that carries the share bundle and the output video
     * path, then starts ProcessingControlService with the commands, that pending intent and the
     * notification texts.
     */
    private void launchConvertingIntent(String name, String[] commands, Bundle bundle) {
        String whereAreWe = StickmanApp.getVideoForName(name);
        Intent afterProcIntent = new Intent(this, ShareService.class);
        afterProcIntent.putExtra(EXTRA_SHARE_DATA, bundle);
        afterProcIntent.putExtra("com.lansatro.rigid.share.yt.filepath", whereAreWe);
        afterProcIntent.putExtra(EXTRA_SHARE_DATA, bundle);
        Random rand = new Random();
        // A random request code keeps this PendingIntent distinct from earlier ones built on the
        // same ShareService intent; with flag 0, an equal intent and code would return the
        // existing PendingIntent with its old extras.
        PendingIntent donePI = PendingIntent.getService(this, rand.nextInt(), afterProcIntent, 0);

        Intent procIntent = new Intent(this, ProcessingControlService.class);
        procIntent.setAction(START_ACTION);
        procIntent.putExtra("version", 2);
        procIntent.putExtra("name", name);
        procIntent.putExtra("num", 0);
        procIntent.putExtra("commands", commands);
        procIntent.putExtra("package", getPackageName());
        procIntent.putExtra("pending", donePI);
        procIntent.putExtra("fullpath", whereAreWe);
        procIntent.putExtra("appname", getString(R.string.appname));
        procIntent.putExtra("progress_message", getString(R.string.export_processing));
        procIntent.putExtra("finish_message", getString(R.string.video_ready));
        procIntent.putExtra("notif_id", ONGOING_NOTIF_ID);
        procIntent.putExtra("no_queue", true);
        Log.d(TAG, "Calling for the processing service...");
        startService(procIntent);
    }

    /**
     * Encodes the movie into an in-memory GIF and writes it to the GIF path for the name. Returns
     * that path, or null when no movie was generated, the thread was interrupted or writing
     * failed.
     */
    private String launchGifConverting(Scene scene, String name, int durationLimit) {
        StickmanView sv = new StickmanView(this, true);
        sv.mDrawBound = false;
        sv.mDefaultMultiplier = 1f;

        Scene movieScene = scene.generateMovie(null);
        if (movieScene == null)
            return null;

        sv.setScene(movieScene);
        int frameRate = 60;
        int quality = 80;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.setQuality(quality);
        // only every second frame is encoded
        e.setFrameRate(frameRate / 2);
        // The GIF size comes from the source scene's mSize, not from the generated movie scene.
        e.setSize(scene.mSize.w, scene.mSize.h);
        e.start(outputStream);

        // With durationLimit 5 this gives 300 frames; capped at the movie length and stepped by 2,
        // at most 150 frames are encoded.
        int framesLimit = (int) (frameRate * durationLimit);
        int limit = Math.min(framesLimit, movieScene.getFramesNumber());
        Log.d("Gif", "limit: " + limit + ", fr: " + frameRate);
        for (int counter = 0; counter < limit; counter+=2) {
            movieScene.setFrame(counter);
            if (Thread.interrupted())
                return null;
            movieScene.currentFrame().updateBoundingBoxes();

            Bitmap bm = sv.makeBitmapFromCurrentFrame(1f);
            e.addFrame(bm);
        }
        // finish() completes the GIF in the byte stream; the file is written only after the whole
        // animation has been encoded in memory.
        e.finish();

        String savePath = StickmanApp.getGifForName(name);
        try {
            FileOutputStream fos = new FileOutputStream(savePath);
            fos.write(outputStream.toByteArray());
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            DevTools.sendStacktrace(this, ex);
            return null;
        }
        return savePath;
    }

    /**
     * Stops the running processing processes, clears the temp folder, renders every scene in order
     * with continuous numbering, then builds one conversion command. Any exception is reported
     * through DevTools, and the finally block always drops the foreground notification.
     */
    private void launchVideoConverting(String[] paths, String mVideoName, Bundle mShareBundle) {
        killActiveProcesses();
        startForeground();
        try {

            cleanTempImages();

            File noMedia = new File(StickmanApp.INTERNAL_TEMP_GENERATE, ".nomedia");
            // The .nomedia marker is created after the clean-up because cleanTempImages deletes
            // every file in the folder.
            noMedia.createNewFile();
            int cnt = 0;
            float ms = 0;
            Scene scene = null;
            for (String s : paths) {
                scene = SceneManager.getInstance().getSceneFromPath(s);
                // A scene that fails to load ends the whole job before any conversion is launched;
                // frames already written stay in the folder.
                if (scene == null)
                    return;

                Scene movieScene = generateFrames(scene, cnt);
                if (movieScene == null)
                    return;
                // cnt becomes the next scene's starting frame number, e.g. after a 120-frame scene
                // the next one starts at frame120.jpeg.
                cnt = cnt + movieScene.getFramesNumber();
                ms = ms + Scene.playtimeInMs(movieScene);
                Log.d(TAG, String.format(Locale.getDefault(), "Generated %d (%d ms)",
                        movieScene.getFramesNumber(), Scene.playtimeInMs(movieScene)));
            }

            // When hasMessages() reports true, the rendered frames are left as they are and no
            // conversion is started.
            if (hasMessages()) {
                Log.d(TAG, "Another job has been posted, abandoning this one");
                return;
            }

            /**
             * Assuming that audio data is the same for all scenes, it is taken from the last one
             */
            String audioPart = "";
            // Only the last scene loaded in the loop supplies the audio; NO mode or invalid data
            // leaves audioPart empty, so the video has no audio input.
            if (scene.mAudioData.mMode != AudioManager.MODE.NO &&
                    scene.mAudioData.isValid()) {

                if (scene.mAudioData.mMode == AudioManager.MODE.VOICE) {
                    String voice = AudioManager.getInstance().saveVoice(
                            scene.mAudioData, new File(StickmanApp.INTERNAL_TEMP_GENERATE)
                    );
                    if (!TextUtils.isEmpty(voice)) {
                        audioPart = "-i " + voice + " ";
                    }
                } else if (scene.mAudioData.mMode == AudioManager.MODE.MUSIC) {
                    // Music is copied into the temp folder under a fixed name and passed as an
                    // input from there; a copy failure leaves the video silent.
                    File dest = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "temp_music");
                    File src = new File(AudioManager.getMusicFullPath(scene.mAudioData));

                    try {
                        FileUtils.copyFile(src, dest, true);
                        audioPart = "-i " + dest.getAbsolutePath() + " ";
                    } catch (Exception e) {
                        // whoops, no music
                    }
                }
            }

            String newFps = "60";
            // One second is added to the summed playtime, e.g. 2500 ms gives "3.50". Locale.US
            // keeps the decimal point a dot whatever the device locale is.
            float duration = ms / 1000f + 1;
            String trueDuration = String.format(Locale.US, "%.2f", duration);
            Log.e(TAG, "audioPart: " + audioPart);
            // Audio input first, then the JPEG sequence read at 60 frames per second, with -y so
            // an existing output file is overwritten.
            String common = audioPart +
                    "-f image2 -r " + newFps + " " +
                    "-i " + StickmanApp.INTERNAL_TEMP_GENERATE + "/frame%03d.jpeg " +
                    "-y ";

            String mFullPath = StickmanApp.getVideoForName(mVideoName);
            // -t cuts the output at the computed duration; the output path is the same one
            // launchConvertingIntent forwards to ShareService.
            String path = "-qscale 1 -t " + trueDuration + " " + mFullPath;
            String commandNet = common + path;

            String[] commands = new String[]{commandNet};
            launchConvertingIntent(mVideoName, commands, mShareBundle);
        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(this, e);
        } finally {
            stopForeground(true);
        }
    }

    /**
     * Static so it can be used without a service instance; it uses the application context from
     * StickmanApp.sInstance. Tapping the notification opens GifPlayerActivity2 with the GIF path,
     * and "share_only" is set from BuildType.isKDDI().
     */
    private static void showLocalFileNotification(String msg, File toShare) {
        Context app = StickmanApp.sInstance;
        NotificationManager mm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);

        Intent implicitIntent = new Intent(app, GifPlayerActivity2.class);
        implicitIntent.putExtra("gif_path", toShare.getAbsolutePath());
        implicitIntent.putExtra("share_only", BuildType.isKDDI());

        Random rand = new Random();
        // Random request code and notification id let several GIF notifications exist side by
        // side, each with its own path extra.
        PendingIntent shareNowPi = PendingIntent.getActivity(app, rand.nextInt(), implicitIntent, 0);

        Notification notif = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(app.getString(R.string.appname))
                .setContentText(msg)
                .setContentIntent(shareNowPi)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alert))
                .setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_gray))
                .getNotification();
        mm.notify(rand.nextInt(), notif);
    }

    /**
     * Turns an implicit service intent into an explicit one aimed at the first service that
     * PackageManager resolves, keeping the original action and extras. Returns null when no
     * service matches.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent intent) {

        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(intent, 0);

        // Make sure at least one match was found
        if (resolveInfo == null || resolveInfo.isEmpty()) {
            return null;
        }

        // Get component info of the first match and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(intent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * Binding is not supported; the service is used only through started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the path, name, format and share bundle from the intent and runs the video or the GIF
     * branch on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent.getStringExtra(EXTRA_PATH);
        String name = intent.getStringExtra(EXTRA_NAME);
        String format = intent.getStringExtra(EXTRA_FORMAT);
        Bundle shareData = intent.getBundleExtra(EXTRA_SHARE_DATA);

        // just in case
        BackgroundBitmapsHeap.getInstance().evictAll();

        if (FORMAT_VIDEO.equals(format)) {
            launchVideoConverting(new String[]{path}, name, shareData);
        } else if (FORMAT_GIF.equals(format)) {
            Scene scene = null;
            try {
                scene = SceneManager.getInstance().getSceneFromPath(path);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            if (scene == null)
                return;

            // The foreground notification covers only the GIF encoding; the ready notification is
            // posted after it has been removed.
            startForeground();
            // Math.ceil(5) is 5.0, so the GIF is limited to five seconds of movie.
            String gifPath = launchGifConverting(scene, name, (int) Math.ceil(5));
            stopForeground(true);

            if (!TextUtils.isEmpty(gifPath)) {
                showLocalFileNotification(getString(R.string.gif_is_ready), new File(gifPath));
            }
        }

    }

    /**
     * Overload without arguments that shows the ongoing "processing" notification under
     * ONGOING_NOTIF_ID; each caller pairs it with stopForeground(true).
     */
    private void startForeground() {
        startForeground(ONGOING_NOTIF_ID, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.export_processing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
                .getNotification());
    }
}
