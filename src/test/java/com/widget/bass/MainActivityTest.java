/*
 * Robolectric tests that drive MainActivity through its buttons, slider, options menu and
 * lifecycle controller, checking labels, enabled states, ad visibility and playback. Each test
 * gets a freshly set-up activity, and reset returns the static playback state and frequency to
 * defaults afterwards. Playback is detected through phaseAdvance, which samples the phase the
 * audio thread advances. Settings are written through SettingsActivity, then the main activity is
 * paused and resumed so it reads them again.
 */
package com.widget.bass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume, so its views and options
		// menu exist before each test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void reset() {
		// MainActivity keeps its state in static fields, which outlive the activity.
		activity.stop();
		// 50 Hz is what the launch test expects, so a test that changes the frequency must not
		// leak it into the next one.
		activity.setFrequency(50, false);
	}

	private String label() {
		return ((TextView) activity.findViewById(R.id.main_lbl_freq)).getText().toString();
	}

	private int progress() {
		return ((SeekBar) activity.findViewById(R.id.main_seek_freq)).getProgress();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	/** Phase advanced by the audio thread over 200 ms, less the one step this call adds. */
	private static double phaseAdvance() throws InterruptedException {
		double before = MainActivity.stepPhase();
		Thread.sleep(200);
		// The subtracted term is one step at 44100 samples per second; at 50 Hz it is 2π·50/44100
		// ≈ 0.0071 rad, so a stopped tone lands within the 1e-6 tolerance used below.
		return MainActivity.stepPhase() - before - 2 * Math.PI * MainActivity.getFrequency() / 44100;
	}

	@Test
	public void launchShowsFrequencySliderAdAndMenu() {
		Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.widget.bass");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals("50Hz", label());
		// Slider position and frequency are not proportional: the presets map 25, 50, 75 and 100
		// Hz to 91, 302, 453 and 582, while position 500 gives 83 Hz.
		assertEquals(302, progress());
		LinearLayout ads = (LinearLayout) activity.findViewById(R.id.ad_layout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertNotNull(activity.getSupportActionBar());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menuaction_about));
	}

	@Test
	public void startPlaysToneUntilStop() throws Exception {
		activity.findViewById(R.id.main_btn_start).performClick();
		// Starting must request full audio focus on the music stream.
		ShadowAudioManager.AudioFocusRequest focus = shadowOf(
				(AudioManager) activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
		assertFalse(enabled(R.id.main_btn_start));
		assertTrue(enabled(R.id.main_btn_stop));
		// A growing phase shows the audio thread is producing samples.
		assertTrue(phaseAdvance() > 0);

		activity.findViewById(R.id.main_btn_stop).performClick();
		assertTrue(enabled(R.id.main_btn_start));
		assertFalse(enabled(R.id.main_btn_stop));
		// Gives the audio thread time to stop before the advance is measured.
		Thread.sleep(200);
		assertEquals(0, phaseAdvance(), 1e-6);
	}

	@Test
	public void sliderDragSetsFrequency() {
		SeekBar seek = (SeekBar) activity.findViewById(R.id.main_seek_freq);
		// Calls the registered listener directly with fromUser true, as a user drag would.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
		assertEquals("83Hz", label());
		assertEquals(83, MainActivity.getFrequency());
	}

	@Test
	public void presetsSetLabelAndSlider() {
		int[][] presets = { { R.id.main_btn_25Hz, 25, 91 }, { R.id.main_btn_50Hz, 50, 302 },
				{ R.id.main_btn_75Hz, 75, 453 }, { R.id.main_btn_100Hz, 100, 582 } };
		for (int[] preset : presets) {
			activity.findViewById(preset[0]).performClick();
			assertEquals(preset[1] + "Hz", label());
			assertEquals(preset[2], progress());
		}
	}

	@Test
	public void settingsChangeBoundsAndAds() {
		shadowOf(activity).clickMenuItem(R.id.menuaction_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The preference setters below write to the default SharedPreferences, which the main
		// activity reads again in onResume.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertNotNull(settings.findPreference("prefAllowBackground"));
		assertNotNull(settings.findPreference("prefHighBound"));
		((CheckBoxPreference) settings.findPreference("prefDisableAds")).setChecked(true);
		EditTextPreference low = (EditTextPreference) settings.findPreference("prefLowBound");

		low.setText("30");
		controller.pause().resume();
		// With a 30 Hz low bound, the 25 Hz preset falls below it and is disabled while 50 Hz
		// stays usable.
		assertFalse(enabled(R.id.main_btn_25Hz));
		assertTrue(enabled(R.id.main_btn_50Hz));
		// prefDisableAds hides the banner but keeps its space, hence INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());

		// A low bound above 100 Hz disables every preset.
		low.setText("150");
		controller.pause().resume();
		for (int id : new int[] { R.id.main_btn_25Hz, R.id.main_btn_50Hz, R.id.main_btn_75Hz,
				R.id.main_btn_100Hz })
			assertFalse(enabled(id));
	}

	@Test
	public void backgroundSettingDecidesWhetherLeavingStops() {
		activity.findViewById(R.id.main_btn_start).performClick();
		controller.pause();
		// Background play is allowed by default, so pausing leaves the tone running.
		assertTrue(MainActivity.isRunning());

		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("prefAllowBackground", false).commit();
		// Resuming first makes the activity read the false setting; the pause after it then stops
		// playback.
		controller.resume().pause();
		assertFalse(MainActivity.isRunning());
	}

	@Test
	public void aboutDialogClosesOnOk() {
		shadowOf(activity).clickMenuItem(R.id.menuaction_about);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("About", shadowOf(dialog).getTitle());
		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dialog.isShowing());
	}
}
