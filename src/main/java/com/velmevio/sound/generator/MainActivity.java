/*
 * Plays a continuous sine or square tone at a frequency typed by the user, through a streaming
 * AudioTrack, and keeps the frequency and wave choice between launches. onCreate restores the text
 * field and radio buttons from the "soundgenerator" preferences. Play parses the field and calls
 * startTone, which first ends any running tone through stopTone and then starts a new audio
 * thread. The UI and that thread share the volatile isRunning flag and the field t. stopTone
 * clears the flag and joins t, so the audio thread has left its loop and released its track before
 * stopTone returns.
 */
package com.velmevio.sound.generator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class MainActivity extends AppCompatActivity {

    private static final String AD_UNIT_INT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    EditText editTextFr;
    RadioButton rdsin,rdsq;
    private InterstitialAd interstitial;
    SharedPreferences preferences ;

    /**
     * Sample rate in Hz, used for the buffer size query, for the AudioTrack, and as the divisor of
     * the per-sample phase step.
     */
    int sr = 48000;
    /**
     * Last frequency in Hz parsed by Play, and the default field text when no "Freq" preference
     * exists.
     */
    double fr = 1000;

    volatile boolean isRunning = false;
    Thread t;

    /**
     * 0 selects sine and 1 selects square, the same codes stored under "wavest".
     */
    int wave=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_act_sg);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // init AdMob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // init interstitial ads
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_INT);
        AdRequest adRequestI = new AdRequest.Builder()
                .build();
        interstitial.loadAd(adRequestI);

        preferences = getSharedPreferences("soundgenerator", Context.MODE_PRIVATE);

        editTextFr = findViewById(R.id.editText1);
        // On first launch String.valueOf(1000.0) gives "1000.0", so the field shows that text.
        String Freq = preferences.getString("Freq", String.valueOf(fr));


        // A saved empty string, left when the field was cleared before back was pressed, falls
        // back to "1000".
        if ("".equals(Freq))
        {
            Freq="1000";
        }

        editTextFr.setText(Freq);
        rdsin = findViewById(R.id.radio0);
        rdsq = findViewById(R.id.radio1);

        // Any stored value other than 0 or 1 leaves the radio buttons as the layout set them.
        wave=preferences.getInt("wavest",0);
        if(wave==0)
            rdsin.setChecked(true);
        else if(wave==1)
            rdsq.setChecked(true);

    }

    /**
     * Starts a streaming tone on a new thread, after stopping the tone that is playing, so only
     * one thread plays and stopTone joins it.
     */
    public void startTone(final double f,final int wave){
        stopTone();
        isRunning = true;
        // isRunning is read by this thread and written by stopTone on another; it is volatile, so
        // the loop sees that write on its next check.
        t = new Thread() {
            public void run() {
                setPriority(Thread.MAX_PRIORITY);

                // The same count sizes both the track buffer and the samples array, and each write
                // sends buf samples.
                int buf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buf, AudioTrack.MODE_STREAM);
                short[] samples = new short[buf];
                int amp = 32767;
                double twopi = 2 * Math.PI;
                // The phase carries over from one buffer to the next, so the wave stays continuous
                // across writes.
                double ph = 0.0;
                track.play();

                while (isRunning) {
                    for (int i = 0; i < buf; i++) {
                        samples[i] = (short) (amp * Math.sin(ph));
                        // The step per sample is 2πf/sr: for f=1000 at 48000 Hz it is about 0.1309
                        // rad, so one cycle takes 48 samples.
                        ph += twopi * f / sr;
                        // The square wave is the sine clipped to full scale by its sign, so it
                        // keeps the same frequency and phase, and a zero sample maps to +32767.
                        if(wave==1) //square wave
                        {
                            if (samples[i] >= 0) {
                                samples[i] = 32767;

                            }
                            else {
                                samples[i] = -32767;

                            }
                        }
                    }
                    // In stream mode this write blocks until the data is queued, which paces the
                    // loop to the playback rate and bounds how long a stop waits.
                    track.write(samples, 0, buf);
                }
                try {
                    File log = new File("/sdcard/samples.txt");
                    log.createNewFile();
                    FileOutputStream fosi = new FileOutputStream(log);
                    OutputStreamWriter osw = new OutputStreamWriter(fosi);
                    osw.append(new String(new byte[]{0}, "UTF-8") + " " + buf);
                    osw.close();
                    fosi.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This runs on the audio thread after the loop, so the track is stopped and
                // released before the join in stopTone returns.
                track.stop();
                track.release();
            }
        };
        t.start();
    }
    public void stopTone(){
        // Only a running tone has a thread to join; when the flag is false, t is left untouched.
        if (isRunning){
            isRunning = false;

            try{

                // Blocks the UI thread until the audio thread finishes, so a following startTone
                // never leaves two tracks playing.
                t.join();
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            t = null;
        }
    }


    public void Play(View v)
    {
        // Text that does not parse as a number starts no tone.
        try {
            fr=Double.valueOf(editTextFr.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // Values below 2, including zero and negatives, become 1: 0.5 or -300 play at 1 Hz, while
        // 2 and above pass unchanged. The field text keeps what the user typed.
        if(fr<2)
        {
            fr=1;
        }
        if(rdsin.isChecked())
            wave=0;
        else
            wave=1;
        startTone(fr,wave);
    }

    public void Stop(View v)
    {
        stopTone();
    }
    @Override
    public void onBackPressed() {

        preferences = getSharedPreferences("soundgenerator", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The raw field text is saved rather than the parsed value, so text that does not parse is
        // restored as typed.
        editor.putString("Freq", editTextFr.getText().toString());
        if(rdsin.isChecked())
        editor.putInt("wavest", 0);
        else if(rdsq.isChecked())
            editor.putInt("wavest", 1);
        // commit writes synchronously, so the values are stored before the tone stops and the
        // activity finishes.
        editor.commit();

        stopTone();
        this.finish();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();


        if (id == R.id.action_settings) {
            // When an ad is shown, About opens only once the ad closes, through the listener set
            // below. Otherwise About opens at once.
            if (interstitial.isLoaded()) {
                interstitial.show();
            } else {
                Intent i = new Intent(MainActivity.this, About.class);
                startActivity(i);
            }
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    gotosetup();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Called from onAdClosed, so the About screen follows the interstitial.
     */
    public void gotosetup() {
        Intent i = new Intent(MainActivity.this, About.class);
        startActivity(i);
    }
}
