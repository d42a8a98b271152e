/*
 * Plays a continuous sine tone at a chosen frequency on a background thread, which writes 16-bit
 * mono PCM at 44100 Hz into a streaming AudioTrack. The frequency, phase and running flag are
 * static and shared: the UI thread changes them through the slider, the preset buttons, start and
 * stop, and the audio thread reads them for every sample through stepPhase. onCreate must run
 * before start, because it sets the context and the buffer size that start and the audio thread
 * rely on. onResume reloads the bounds, background and ad preferences, and onPause stops the tone
 * when background play is turned off.
 */
package com.widget.bass;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity {
	private static AudioManager audioManager;
	private static volatile Thread audioThread;
	/**
	 * Ignores focus changes; the same instance is passed to requestAudioFocus and
	 * abandonAudioFocus so the two calls refer to one focus request.
	 */
	private static final OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener(){
		public void onAudioFocusChange(int focusChange) {
		}
	};
	private static Context context;
	private static final int sampleRate = 44100; // 44100Hz
	private static int frequency = 50;
	/**
	 * Accumulates without wrapping and is never reset, so a restarted tone carries on from the
	 * previous phase.
	 */
	private static double phase = 0;
	/**
	 * Volatile because the audio thread polls it in its loop while the UI thread writes it.
	 */
	private static volatile boolean running = false;
	private static boolean allowBackground = true;
	private static boolean showAds = true;
	private static int fLow = 20;
	private static int fHigh = 200;

	/**
	 * Stays -1 until onCreate queries the minimum size. It is then used as the track's buffer size
	 * and as the number of samples generated per write.
	 */
	private static int bufferSize = -1;

	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		context = getApplicationContext();

		final SeekBar main_seek_freq = (SeekBar) findViewById(R.id.main_seek_freq);
		final Button main_btn_25Hz = (Button) findViewById(R.id.main_btn_25Hz);
		final Button main_btn_50Hz = (Button) findViewById(R.id.main_btn_50Hz);
		final Button main_btn_75Hz = (Button) findViewById(R.id.main_btn_75Hz);
		final Button main_btn_100Hz = (Button) findViewById(R.id.main_btn_100Hz);
		final Button main_btn_start = (Button) findViewById(R.id.main_btn_start);
		final Button main_btn_stop = (Button) findViewById(R.id.main_btn_stop);

		main_btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.start();
			}
		});

		main_btn_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.stop();
			}
		});

		main_seek_freq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are handled, so the setProgress call in setFrequencySlider does
				// not feed back here. Example with bounds 20 and 200 and progress 500: 0.5^1.5 ≈
				// 0.354, times 180 ≈ 63.6, plus 20 gives 83 after the int cast.
				if (fromUser)
					MainActivity.this.setFrequency((int) (fLow + Math.pow(progress/1000d, 1.5)*(fHigh-fLow)), true);
			}

		});

		main_btn_25Hz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.setFrequency(25, false);
			}
		});
		
		main_btn_50Hz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.setFrequency(50, false);
			}
		});
		
		main_btn_75Hz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.setFrequency(75, false);
			}
		});
		
		main_btn_100Hz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.setFrequency(100, false);
			}
		});

		bufferSize = AudioTrack.getMinBufferSize(sampleRate, 
				AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		Log.d("__BUFFER SIZE", String.valueOf(bufferSize));

		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);    
		layout.addView(adView);
		
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE").build();
		adView.loadAd(adRequest);
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// parseInt throws on a non-numeric string. Fields assigned before the failure keep
			// their new values and the later ones keep their old ones.
			allowBackground = prefs.getBoolean("prefAllowBackground", true);
			showAds = !prefs.getBoolean("prefDisableAds", false);
			fLow = Integer.parseInt(prefs.getString("prefLowBound", "20"));
			fHigh = Integer.parseInt(prefs.getString("prefHighBound", "200"));
		}
		catch (Exception e) {
			Log.e("Bass Tester", "Couldn't load preferences.");
		}

		final Button main_btn_start = (Button) findViewById(R.id.main_btn_start);
		final Button main_btn_stop = (Button) findViewById(R.id.main_btn_stop);
		final TextView main_lbl_freq = (TextView) findViewById(R.id.main_lbl_freq);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);

		if (showAds) {
			layout.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			layout.setVisibility(LinearLayout.INVISIBLE);
		}

		// The running flag is static and survives a new activity instance, so the buttons are
		// restored to match a tone that is still playing.
		if (isRunning()) {
			if (main_btn_start != null)
				main_btn_start.setEnabled(false);
			if (main_btn_stop != null)
				main_btn_stop.setEnabled(true);
		}

		// Redraws the slider for the current frequency under the possibly changed bounds.
		setFrequencySlider(frequency);
		main_lbl_freq.setText(frequency + "Hz");
		
		final Button main_btn_25Hz = (Button) findViewById(R.id.main_btn_25Hz);
		final Button main_btn_50Hz = (Button) findViewById(R.id.main_btn_50Hz);
		final Button main_btn_75Hz = (Button) findViewById(R.id.main_btn_75Hz);
		final Button main_btn_100Hz = (Button) findViewById(R.id.main_btn_100Hz);
		
		// Preset buttons below the low bound are disabled.
		main_btn_25Hz.setEnabled(fLow <= 25);
		main_btn_50Hz.setEnabled(fLow <= 50);
		main_btn_75Hz.setEnabled(fLow <= 75);
		main_btn_100Hz.setEnabled(fLow <= 100);
	}

	public void onPause() {
		super.onPause();
		
		if (!allowBackground && isRunning())
			stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The About branch shows its dialog but still returns whatever the superclass returns.
		boolean r;
		int id = item.getItemId();

		if (id == R.id.menuaction_settings) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			r = true;
		}
		else if (id == R.id.menuaction_about) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.activity_about);
			dialog.setTitle("About");
 
			Button dialogButton = (Button) dialog.findViewById(R.id.button1);
			
			dialogButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
 
			dialog.show();
			r = super.onOptionsItemSelected(item);
		}
		else
		{
			r = super.onOptionsItemSelected(item);
		}

		return r;
	}

	public void setFrequencySlider(int frequency) {
		int pos;
		
		// Inverts the slider mapping, since 1.5/2.25 = 2/3 undoes the power of 1.5. Equal bounds
		// would divide by zero, so the slider goes to the middle instead. Example: 83 Hz with
		// bounds 20–200 gives 63/180 = 0.35, and 0.35^(2/3) ≈ 0.497, so the position is 496. A
		// frequency below fLow makes the base negative, pow returns NaN, and the cast gives 0.
		if (fHigh == fLow) pos = 500;
		else
			pos = (int) (1000d * Math.pow((double) (frequency - fLow)/(fHigh - fLow), 1.5d/2.25d));
		Log.e("Pos", String.valueOf(pos));
		SeekBar main_seek_freq = (SeekBar) findViewById(R.id.main_seek_freq);

		if (main_seek_freq != null)
			main_seek_freq.setProgress(pos);
	}

	public int start() {
		// Null until onCreate has run once.
		if (context == null) return -1;

		// The flag and buttons are switched before focus is requested; a denied request undoes
		// both through stop.
		setRunning(true);
		Button main_btn_start = (Button) findViewById(R.id.main_btn_start);
		Button main_btn_stop = (Button) findViewById(R.id.main_btn_stop);

		if (main_btn_start != null)
			main_btn_start.setEnabled(false);
		if (main_btn_stop != null)
			main_btn_stop.setEnabled(true);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// The audio thread is only created when focus is granted; otherwise stop() switches the
		// buttons back and start returns -1.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			audioThread = new Thread() {
				public void run() {
					// Raises the thread's priority to reduce gaps in the audio stream.
					this.setPriority(Thread.MAX_PRIORITY);
					AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
							sampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bufferSize, 
							AudioTrack.MODE_STREAM);

					short[] samples = new short[bufferSize];
					// About 30% of the 16-bit full scale of 32767.
					int amp = 10000;

					audioTrack.play();
					
					// The loop ends when setRunning(false) is called or a later start replaces this
					// thread; the track is then stopped and released on this same thread.
					while(isRunning() && audioThread == this) {
						// Each sample reads the shared frequency, so a change takes effect on the
						// very next sample rather than on the next buffer.
						for(int i = 0; i < bufferSize; i++){
							try {
								samples[i] = (short) (amp * Math.sin(stepPhase()));
							}
							catch (Exception e) {}
						}
						// In stream mode, write blocks until the data is queued, and this paces
						// the loop to the playback rate.
						audioTrack.write(samples, 0, bufferSize);
					}

					audioTrack.stop();
					audioTrack.release();
				}
			};
			audioThread.start();
		}
		else {
			stop();
			return -1;
		}

		return 0;
	}

	public void stop() {
		// The audio thread sees the cleared flag only at its next loop check, so up to one buffer
		// still plays after this call.
		setRunning(false);
		if (audioManager != null)
			audioManager.abandonAudioFocus(afChangeListener);

		Button main_btn_start = (Button) findViewById(R.id.main_btn_start);
		Button main_btn_stop = (Button) findViewById(R.id.main_btn_stop);

		if (main_btn_start != null)
			main_btn_start.setEnabled(true);
		if (main_btn_stop != null)
			main_btn_stop.setEnabled(false);
	}

	public static int getFrequency() {
		return frequency;
	}

	public void setFrequency(int freq, boolean fromSlider) {
		// Negative values are dropped. Nothing clamps the value to the configured bounds, so
		// preset values are stored as given.
		if (freq >= 0) {
			frequency = freq;
			if (!fromSlider)
				setFrequencySlider(frequency);

			TextView main_lbl_freq = (TextView) findViewById(R.id.main_lbl_freq);

			if (main_lbl_freq != null)
				main_lbl_freq.setText(freq + "Hz");
		}
	}

	public static double stepPhase() {
		// Advances by 2π·f/44100 per sample; at 50 Hz that is about 0.00712 radians, so one cycle
		// takes 882 samples.
		phase += 2*Math.PI*getFrequency()/sampleRate;
		return phase;
	}
	public static boolean isRunning() {
		return running;
	}
	public static void setRunning(boolean run) { running = run; }
}
