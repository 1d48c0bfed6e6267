package com.jalrovan.i.traindog.setting;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.jalrovan.i.pet.R;

public class SeekBarPreference extends DialogPreference implements OnSeekBarChangeListener
{
	 private SeekBar seekBar;
	 private TextView textView;
	 private int nStartLevel;
	 private static final String TAG = "SeekBar";
	 
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	
	@Override
    protected void onBindDialogView(View view)
	{
        super.onBindDialogView(view);
        
        seekBar = view.findViewById(R.id.s_bar);
        textView = view.findViewById(R.id.s_textView);
        // The listener is set before setProgress, so a changed starting value also passes through
        // onProgressChanged and rewrites both the label and the shared level.
        seekBar.setOnSeekBarChangeListener(this);
        nStartLevel = TestPreference.nAntilostLevel;
        textView.setText(""+TestPreference.nAntilostLevel+"/100");
        seekBar.setProgress(TestPreference.nAntilostLevel);
    }
	
	 @Override
	 protected void onDialogClosed(boolean positiveResult) 
	 {
		 Log.i(TAG, "onDialogClosed");
		 
	        // OK hands listeners the shared level as the bar last left it; Cancel puts back the
	        // level the dialog opened with.
	        if (positiveResult)
	        	callChangeListener(TestPreference.nAntilostLevel);
	        else
	        	TestPreference.nAntilostLevel = nStartLevel;
	        
	        super.onDialogClosed(positiveResult);
	 }


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) 
	{
		textView.setText(""+progress+"/100");
		// The shared level follows the bar on every move, before the dialog closes; Cancel undoes it.
		TestPreference.nAntilostLevel = progress;
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}
}
