/*
 * Shows a seek bar for audio alarm sensitivity, starting from the int extra "value" of the
 * launching intent (0 if absent). The text view mirrors the position while it moves. The final
 * value is written into the static EditCam.audioAlarmSensitivity when the user lets go.
 */
package de.melrato.sbm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import de.melrato.sbm.R;

public class AudioAlarmSettings extends Activity {

    private SeekBar seekBarAudioAlarm;
    private TextView seekProgressTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_alarm_settings);
        seekBarAudioAlarm = (SeekBar) findViewById(R.id.seekBarAudioAlarm);
        seekProgressTV = (TextView) findViewById(R.id.seekProgressTV);
        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a finished touch drag saves the value; the setProgress call during setup
                // does not fire this callback.
                EditCam.audioAlarmSensitivity = seekBar.getProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekProgressTV.setText(String.valueOf(progress));
            }
        };

        seekBarAudioAlarm.setOnSeekBarChangeListener(seekBarListener);

        Intent i = getIntent();
        int soundSensitivity = i.getIntExtra("value", 0);
        // The listener is already attached, so this also updates the label through
        // onProgressChanged when the value changes; the setText below covers the unchanged case of
        // 0.
        seekBarAudioAlarm.setProgress(soundSensitivity);
        seekProgressTV.setText(String.valueOf(soundSensitivity));
    }

}
