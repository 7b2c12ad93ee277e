/*
 * Checks that VideoPlayerActivity plays the Uri from its "uri" extra and sizes its VideoView to
 * the largest box with the video's aspect ratio inside 800x455. The test opens the activity, calls
 * the VideoView's prepared listener itself with a Player that reports a chosen size, and reads the
 * VideoView's layout params. A Player reporting 0x0 lets a test deliver the size later through the
 * listener the activity registers.
 */
package com.example.xingtai110.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** On an 800x480 screen: the video may fill 800x455. */
@Config(qualifiers = "w800dp-h480dp")
public class VideoPlayerTest extends AppTest {
	private static final String VIDEO = "http://127.0.0.1:82/v/a.mp4";

	/** What the phone's player reports for a video of the given size. */
	static class Player extends MediaPlayer {
		final int width, height;
		/**
		 * Holds the listener the activity registers, so the test can report a size change later.
		 */
		OnVideoSizeChangedListener sizes;

		Player(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public int getVideoWidth() {
			return width;
		}

		@Override
		public int getVideoHeight() {
			return height;
		}

		@Override
		public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
			sizes = l;
		}
	}

	private VideoPlayerActivity player;
	private VideoView vv;

	private void play(Player video) {
		player = start(VideoPlayerActivity.class, new Intent().putExtra("uri", Uri.parse(VIDEO)));
		vv = player.findViewById(R.id.vv);
		// Calls the activity's prepared listener directly with the given Player.
		shadowOf(vv).getOnPreparedListener().onPrepared(video);
	}

	private void assertShown(int width, int height) {
		ViewGroup.LayoutParams lp = vv.getLayoutParams();
		assertEquals(width + "x" + height, lp.width + "x" + lp.height);
	}

	@Test
	public void playsItsUriScaledToTheScreen() {
		play(new Player(640, 480));
		assertEquals(VIDEO, shadowOf(vv).getVideoURIString());
		assertEquals(View.GONE, player.findViewById(R.id.linear_loading).getVisibility());
		assertTrue(vv.isPlaying());
		// 640x480 fitted to 800x455 is limited by height: 640 * 455 / 480 = 606.7, kept as 606.
		assertShown(606, 455);
	}

	@Test
	public void scalesOnceTheSizeIsKnownToFitWidthOrHeight() {
		Player stream = new Player(0, 0);
		play(stream);
		// With no size reported yet, the view keeps filling its parent.
		assertShown(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		stream.sizes.onVideoSizeChanged(stream, 1280, 720);
		// 1280x720 is limited by width: 720 * 800 / 1280 = 450.
		assertShown(800, 450);
		stream.sizes.onVideoSizeChanged(stream, 360, 640);
		// 360x640 is limited by height: 360 * 455 / 640 = 255.9, kept as 255.
		assertShown(255, 455);
	}

	@Test
	public void closesWithoutAVideo() {
		// Without a uri extra, the activity finishes right away.
		assertTrue(start(VideoPlayerActivity.class).isFinishing());
	}
}
