package com.dranedor.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.VideoView;

/**
 * Plays a video or audio ad full screen, then shows the page after the media.
 * Started by DranedorAdView with the extras mediaUrl, afterMediaUrl, mediaType and activityStartType.
 */
public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read here because the completion listener needs it as a final local.
		final String afterMediaUrl = getIntent().getStringExtra("afterMediaUrl");
		
		//A VideoView plays audio streams as well as video
		VideoView videoView = new VideoView(this);
		// Set before playback starts, so the end of the media can't come before the listener
		// exists.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				//Show the page after the media
				WebView afterMediaView = new WebView(AdActivity.this);
				afterMediaView.loadUrl(afterMediaUrl);
				// The page replaces the player as the content view, and the activity stays open on
				// it.
				setContentView(afterMediaView);
			}
		});
		setContentView(videoView);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("mediaUrl")));
		videoView.start();
	}
}
