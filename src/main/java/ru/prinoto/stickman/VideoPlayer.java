/*
 * Plays a local video file whose path arrives as the FILE_TO_PLAY intent extra, and offers to
 * share it once playback ends. onCreate reads the path and closes the screen when it is empty.
 * Otherwise it starts the VideoView with a media controller, and a completion listener reveals the
 * controls row that holds the share button. The button routes through onClick to share, which asks
 * the media scanner to index the file and opens a send chooser. processVk and onActivityResult
 * connect the screen to the VK SDK helpers for authorization.
 */
package ru.prinoto.stickman;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.social.vk.VKAccessToken;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.social.vk.VKSdkListener;
import ru.prinoto.stickman.social.vk.VKUIHelper;
import ru.prinoto.stickman.social.vk.api.VKError;
import ru.prinoto.stickman.social.vk.dialogs.VKCaptchaDialog;

public class VideoPlayer extends RoboActivity implements View.OnClickListener {
	
	public static final String FILE_TO_PLAY = "play";
	public static final String FILE_URI_TO_PLAY = "play_uri";
	
	@InjectView(R.id.video_controls)
	private LinearLayout mControls;
	
	@InjectView(R.id.video_view)
	private VideoView mVideoView;
	
	@InjectView(R.id.video_share)
	private Button mShare;
	
	/**
	 * Absolute path of the video, set in onCreate from the intent and read later by share and
	 * processVk.
	 */
	private String mFilename;
	
	private void processVideo(String videoName) {
	}
	
	private void processVk() {
		// Permission scope requested from VK when no stored session can be resumed.
		String[] sMyScope = new String[] {
		           "friends",
		           "wall",
		           "photos",
		           ""
		};
		
		// VKUIHelper gets this activity before the SDK is initialized, and receives the matching
		// results in onActivityResult.
		VKUIHelper.onCreate(this);
		VKSdk.initialize(new VKSdkListener(){

			@Override
			public void onAcceptUserToken(VKAccessToken token) {
			}

			@Override
			public void onAccessDenied(VKError error) {
			}

			// Only a captcha failure is handled here, by showing the SDK's captcha dialog built
			// from the error.
			@Override
			public void onCaptchaError(VKError error) {
				new VKCaptchaDialog(error).show();
			}

			@Override
			public void onReceiveNewToken(VKAccessToken newToken) {
			}

			@Override
			public void onRenewAccessToken(VKAccessToken token) {
			}

			@Override
			public void onTokenExpired(VKAccessToken token) {
			}}, 
			VKSdk.ID);
		
		// A resumed session goes straight to processVideo; otherwise authorization starts and its
		// result returns through onActivityResult.
		if (VKSdk.wakeUpSession()) {
			processVideo(mFilename);
		} else {
		    VKSdk.authorize(sMyScope, true, false);
		}
	}
	
	private void share() {
		Uri uri = Uri.fromFile(new File(mFilename));
				
        Analytics.event("share", "video_player", "share");

        // The scan broadcast indexes the file in the media store before another app is asked to
        // read it.
        Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(broadcastIntent);

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        
        // If no activity can take the send intent, the user gets a short toast instead of an
        // uncaught exception.
        try {
            startActivity(Intent.createChooser(intent, "Upload video via:"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "cannot share", Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	        // VK authorization result
	        case 61992:
	            VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
	            break;
	        default:
	            break;
	    }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_share:
			share();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);		
		setContentView(R.layout.videoview);
		
		mFilename = getIntent().getStringExtra(FILE_TO_PLAY);
				
		// A missing or empty extra ends the activity at once, so the player setup below never runs
		// without a path.
		if (TextUtils.isEmpty(mFilename)) {
			finish();
		}			
		else {
			mControls.setVisibility(View.GONE);
			
			mVideoView.setVideoURI(Uri.fromFile(new File(mFilename)));

	        MediaController mc = new MediaController(this);
	        mVideoView.setMediaController(mc);
	        mVideoView.requestFocus();
			mVideoView.start();
					        
	        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mControls.setVisibility(View.VISIBLE);
				}
			});
	        
	        mShare.setOnClickListener(this);
	        
	        com.lansatro.commons.utils.Analytics.event("share", "video_player", "view");
		}		
	}
}
