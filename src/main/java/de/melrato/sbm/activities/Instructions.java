/*
 * A five-step tutorial driven by gestures on the root layout. The public swipeLeft, swipeRight and
 * onTouchNoSwipe methods move nInstructionStep within 1 to 5, and showInstructionStep swaps the
 * background and overlays for the current step. Going past step 5 finishes the screen. The
 * checkbox stores the "show_instruction" preference, and Back ends the screen with result
 * Integer.MIN_VALUE.
 */
package de.melrato.sbm.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melrato.sbm.R;

public class Instructions extends Activity{

    private RelativeLayout intro1RL, intro2345RL, lowestLayout;
    private LinearLayout llFrame1, llFrame2;
    private CheckBox checkBox;
    private TextView textView245; 
    private int nInstructionStep;
    private ImageView fingerIV;

    /**
     * This is one past the last step; swipeRight finishes when the counter reaches it.
     */
    private final int LAST_INSTRUCTION = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.instructions_sbm);
	    
		lowestLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);  
	    
	    intro1RL = (RelativeLayout) findViewById(R.id.relativeLayoutIntro1);
	    intro2345RL = (RelativeLayout) findViewById(R.id.relativeLayoutIntro2345);
	    
	    llFrame1 = (LinearLayout) findViewById(R.id.llFrame1);
	    llFrame2 = (LinearLayout) findViewById(R.id.llFrame2);
	    
	    fingerIV = (ImageView) findViewById(R.id.fingerIV);
	    
	    checkBox = (CheckBox) findViewById(R.id.checkBox1);
	    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Instructions.this);
				// Checked means the tutorial should not be shown again; commit writes the
				// preference before returning.
				if (isChecked)
					prefs.edit().putBoolean("show_instruction", false).commit();
				else
					prefs.edit().putBoolean("show_instruction", true).commit();
			}
		}); 
	    
	    textView245 = (TextView) findViewById(R.id.textTV);
	    
	    // showInstructionStep is not called here, so the first screen is whatever the layout shows
	    // until the first gesture.
	    nInstructionStep = 1;

	    lowestLayout.setOnTouchListener(new ActivitySwipeDetector(this)); 
		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The caller gets Integer.MIN_VALUE instead of the usual cancel code; super.onKeyDown
            // still runs afterwards.
            setResult(Integer.MIN_VALUE, null);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showInstructionStep (int nInstructionStep)     
    {
        // Each case sets the background and the visibility of the overlays. Values outside 1 to 5
        // match no case and change nothing.
        switch (nInstructionStep) {
        case 1:
        	// The old background is cleared before the new drawable is set.
        	lowestLayout.setBackgroundResource(0);
    		lowestLayout.setBackgroundResource(R.drawable.in1);
        	intro1RL.setVisibility(View.VISIBLE);
            intro2345RL.setVisibility(View.GONE);
            fingerIV.setVisibility(View.GONE);
            break;
        case 2:
        	lowestLayout.setBackgroundResource(0);
        	lowestLayout.setBackgroundResource(R.drawable.in2);
        	intro1RL.setVisibility(View.GONE);
        	fingerIV.setVisibility(View.VISIBLE);
            llFrame1.setVisibility(View.VISIBLE);
            llFrame2.setVisibility(View.GONE);
            intro2345RL.setVisibility(View.VISIBLE);
            textView245.setVisibility(View.VISIBLE);
            textView245.setText(R.string.IDS_INTRO_TEXT1);
            break;
        case 3: 
        	lowestLayout.setBackgroundResource(0);
        	lowestLayout.setBackgroundResource(R.drawable.in3);
        	intro1RL.setVisibility(View.GONE);
        	fingerIV.setVisibility(View.GONE);
            llFrame1.setVisibility(View.VISIBLE);
            llFrame2.setVisibility(View.GONE);
            intro2345RL.setVisibility(View.VISIBLE);
            textView245.setVisibility(View.VISIBLE);
            textView245.setText(R.string.IDS_INTRO_TEXT2);
            break;
        case 4:
        	lowestLayout.setBackgroundResource(0);
        	lowestLayout.setBackgroundResource(R.drawable.in4);
        	intro1RL.setVisibility(View.GONE);
        	textView245.setVisibility(View.GONE);
    		llFrame1.setVisibility(View.GONE);
            llFrame2.setVisibility(View.VISIBLE);
            intro2345RL.setVisibility(View.GONE);
        	textView245.setVisibility(View.GONE);
        	break;
        case 5:        	
        	lowestLayout.setBackgroundResource(0);
    		lowestLayout.setBackgroundResource(R.drawable.in5);
    		intro1RL.setVisibility(View.GONE);
    		llFrame1.setVisibility(View.VISIBLE);
            llFrame2.setVisibility(View.GONE);
            intro2345RL.setVisibility(View.VISIBLE);
            textView245.setVisibility(View.VISIBLE);
            textView245.setText(R.string.IDS_INTRO_TEXT4);
        	break;        
        }

    }
    
    public void swipeLeft() {
        // The step never drops below 1; a left swipe on step 1 just redraws step 1.
        if(nInstructionStep>1)
            nInstructionStep--;

        showInstructionStep(nInstructionStep);
    }

    public void swipeRight() {
        // Example: on step 5, a right swipe makes the counter 6, which equals LAST_INSTRUCTION, so
        // the screen finishes instead of drawing.
        nInstructionStep++;
        if (nInstructionStep==LAST_INSTRUCTION)
        {
            finish();
        } else {
            showInstructionStep(nInstructionStep);
        }
    }

    public void onTouchNoSwipe() {
        // A tap without a swipe moves forward, the same as a right swipe.
        swipeRight();
    }
	
}
