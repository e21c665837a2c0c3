package ru.prinoto.stickman.share;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lansatro.animation2.R;

import java.io.File;
import java.util.Random;

import ru.prinoto.stickman.VideoPlayer;

/**
 * Started when the processing services have written the video: makes the file visible to the
 * gallery and posts a notification that opens it in VideoPlayer, which plays and shares it.
 */
public class ShareService extends IntentService {

    private static final String TAG = "ShareService";

    public static final String EXTRA_FILEPATH = "com.lansatro.rigid.share.yt.filepath";
    public static final String EXTRA_DESTINATION = "com.lansatro.rigid.share.yt.destination";

    public ShareService() {
        super("share_service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String path = intent.getStringExtra(EXTRA_FILEPATH);
        Bundle shareData = intent.getBundleExtra(FramesGeneratorService.EXTRA_SHARE_DATA);
        String destination = shareData == null ? null
                : shareData.getString(EXTRA_DESTINATION);
        Log.d(TAG, "video " + path + " for " + destination);
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            Log.e(TAG, "no video at " + path);
            return;
        }

        Uri uri = Uri.fromFile(new File(path));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        // no upload here: every destination ends on the device, shared from the player
        Intent play = new Intent(this, VideoPlayer.class);
        play.putExtra(VideoPlayer.FILE_TO_PLAY, path);
        play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Random rand = new Random();
        PendingIntent pi = PendingIntent.getActivity(this, rand.nextInt(), play, 0);

        Notification notif = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.video_ready))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .getNotification();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(FramesGeneratorService.NOTIF_COMPLETED, notif);
    }
}
