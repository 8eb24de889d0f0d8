/*
 * Robolectric tests that drive MainActivity through its widgets. play types a frequency, checks a
 * waveform radio button, clicks Play and waits for the tone thread's output; stop clicks Stop and
 * drains what was written. A shadow AudioTrack keeps every short passed to its write in a static
 * list. The tone thread adds to that list while the test thread reads it, so each access
 * synchronizes on the list. frequency estimates pitch from zero crossings, assuming 48000 samples
 * per second.
 */
package com.velmevio.sound.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingAudioTrack.class)
public class MainActivityTest {

    /** Keeps the shorts that the tone thread writes, which ShadowAudioTrack drops. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Static so the test can read it, which means it outlives each test; launch clears it.
         */
        static final List<Short> samples = new ArrayList<>();
        /**
         * The track that wrote most recently, kept so a test can check its state after Stop.
         */
        static AudioTrack last;
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (samples) {
                last = track;
                for (int i = offset; i < offset + size; i++) samples.add(data[i]);
            }
            try {
                // The 2 ms pause on each write paces the tone thread's loop instead of letting it
                // spin.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag, so it is set again for the calling thread to
                // see.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    MainActivity activity;

    @Before
    public void launch() {
        // Both statics survive from earlier tests and would mix old samples into new counts.
        RecordingAudioTrack.samples.clear();
        RecordingAudioTrack.last = null;
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent carries CATEGORY_LAUNCHER, which startsWithToolbarAndDefaults
        // asserts.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Types the frequency, picks the waveform, presses Play and waits for the tone's first samples. */
    void play(String frequency, int radio) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editText1)).setText(frequency);
        ((RadioButton) activity.findViewById(radio)).setChecked(true);
        activity.findViewById(R.id.play).performClick();
        // Polls every 10 ms for at most 1000 rounds, about 10 s. It stops once 20000 samples exist
        // and falls through quietly on timeout, leaving the failure to the callers' assertions.
        for (int i = 0; i < 1000 && recorded() < 20000; i++) Thread.sleep(10);
    }

    static int recorded() {
        synchronized (RecordingAudioTrack.samples) {
            return RecordingAudioTrack.samples.size();
        }
    }

    /** Presses Stop; returns the samples written, then forgets them. */
    short[] stop() {
        activity.findViewById(R.id.stop).performClick();
        // Copying and clearing under one lock means no sample is added between the two steps.
        synchronized (RecordingAudioTrack.samples) {
            short[] out = new short[RecordingAudioTrack.samples.size()];
            for (int i = 0; i < out.length; i++) out[i] = RecordingAudioTrack.samples.get(i);
            RecordingAudioTrack.samples.clear();
            return out;
        }
    }

    static double frequency(short[] samples) {
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if ((samples[i - 1] >= 0) != (samples[i] >= 0)) crossings++;
        }
        // Each cycle crosses zero twice, and a sample of exactly 0 counts as non-negative. For
        // example, 24000 samples last 0.5 s, and a 440 Hz tone gives 440 crossings, so 440 × 48000
        // / 2 / 24000 = 440.
        return crossings * 48000.0 / 2 / samples.length;
    }

    @Test
    public void startsWithToolbarAndDefaults() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        // The frequency field starts with the text "1000.0" when no settings are saved.
        assertEquals("1000.0", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio0)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());
    }

    @Test
    public void playsSineAndSquareAtTheTypedFrequency() throws Exception {
        play("440", R.id.radio0);
        short[] sine = stop();
        assertTrue(sine.length >= 20000);
        assertEquals(440, frequency(sine), 10);
        // Sample i follows 32767·sin(2π·f·i/48000), so the phase starts at 0. At 440 Hz, sample 1
        // is about 1886.
        assertEquals(0, sine[0]);
        assertEquals(32767 * Math.sin(2 * Math.PI * 440 / 48000), sine[1], 1);

        play("440", R.id.radio1);
        short[] square = stop();
        assertEquals(440, frequency(square), 10);
        // Square samples are only full scale, ±32767, never 0.
        for (short s : square) assertTrue(s == 32767 || s == -32767);

        play("-5", R.id.radio0);
        stop();
        // Typing -5 leaves fr at 1.
        assertEquals(1, activity.fr, 0);

        ((EditText) activity.findViewById(R.id.editText1)).setText("");
        activity.findViewById(R.id.play).performClick();
        // With an empty field, Play starts no tone.
        assertFalse(activity.isRunning);
    }

    @Test
    public void stopEndsTheToneAndReleasesTheTrack() throws Exception {
        // Stop with no tone running must not fail and must leave isRunning false.
        activity.findViewById(R.id.stop).performClick();
        assertFalse(activity.isRunning);

        play("1000", R.id.radio0);
        Thread first = activity.t;
        play("1000", R.id.radio0);
        // A second Play ends the first tone thread before starting another.
        assertFalse(first.isAlive());
        Thread tone = activity.t;
        stop();
        assertFalse(tone.isAlive());
        // After Stop, the track is uninitialized, meaning it was released.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, RecordingAudioTrack.last.getState());
    }

    @Test
    public void backSavesSettingsStopsAndFinishes() throws Exception {
        play("440", R.id.radio1);
        Thread tone = activity.t;
        // Back must stop the tone, finish the activity and save the settings.
        activity.onBackPressed();
        assertFalse(tone.isAlive());
        assertTrue(activity.isFinishing());

        SharedPreferences prefs = activity.getSharedPreferences("soundgenerator", Context.MODE_PRIVATE);
        assertEquals("440", prefs.getString("Freq", null));
        // The waveform is saved as an index, so radio1 is stored as 1.
        assertEquals(1, prefs.getInt("wavest", -1));
        // A fresh activity reads the saved frequency and waveform back into its widgets.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("440", ((EditText) next.findViewById(R.id.editText1)).getText().toString());
        assertTrue(((RadioButton) next.findViewById(R.id.radio1)).isChecked());
    }

    @Test
    public void menuOpensAboutWithNameAndVersion() {
        // Runs pending main-looper tasks before the toolbar menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), started.getComponent().getClassName());

        // gotosetup starts the same About screen that the menu item does.
        activity.gotosetup();
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        About about = Robolectric.buildActivity(About.class, started).setup().get();
        TextView version = about.findViewById(R.id.version);
        assertEquals("Version " + BuildConfig.VERSION_NAME, version.getText().toString());
        // The app name is the first child of the view that holds the version text.
        TextView name = (TextView) ((ViewGroup) version.getParent()).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), name.getText().toString());
    }
}
