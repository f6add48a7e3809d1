/*
 * Shows and toggles the on/off setting that gates the proximity-based call handling: the "onoff"
 * string in the private "proximity" preferences, which IncomingCall reads on each ring before it
 * registers its sensor listener. On start the screen shows the on or off images that match the
 * stored value, and writes "on" when no value is stored yet. Each tap on the switch image flips
 * the value and the images. The activity also starts the ad SDK and passes back, pause and resume
 * events to its ad object.
 */
package com.dratara.airrecevier;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class Proximity extends Activity {
	ImageView imageView;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	/**
	 * This must match the preferences name used by IncomingCall, or the toggle would not affect
	 * the receiver.
	 */
	final String prefsName ="proximity";
	String onoff;
	ImageView lightView;
	
	private StartAppAd startAppAd ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState);
		setContentView(R.layout.activity_main);
	    StartAppAd.showSlider(this);
	    startAppAd=new StartAppAd(this);
		imageView = findViewById(R.id.imageView2);
		lightView = findViewById(R.id.imageView4);
		pref = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		edit = pref.edit();
		 // This is null on first launch, so the final else branch below stores "on" and the
		 // feature starts enabled.
		 onoff = pref.getString("onoff", null);

		if("on".equalsIgnoreCase(onoff)){
			imageView.setImageResource(R.drawable.on);
			lightView.setImageResource(R.drawable.onlight);
			Toast toast = Toast.makeText(getApplicationContext(), "Air Call Reciever Activated", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0);
			toast.show();
		}
		else 
			if("off".equalsIgnoreCase(onoff)){
				imageView.setImageResource(R.drawable.off);
				lightView.setImageResource(R.drawable.offlight);
				Toast toast = Toast.makeText(getApplicationContext(), "Air Call Reciever Deactivated", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0);
				toast.show();
			}else{
				imageView.setImageResource(R.drawable.on);
				lightView.setImageResource(R.drawable.onlight);
				edit = pref.edit();
				edit.putString("onoff", "on");
				edit.commit();
				Toast toast = Toast.makeText(getApplicationContext(), "Air Call Reciever Activated", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0);
				toast.show();
			}

		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edit = pref.edit();
				// The value is re-read on each tap rather than taken from the field, so the flip
				// starts from the committed value; a value other than "on" or "off" makes the tap
				// do nothing.
				onoff = pref.getString("onoff", null);
				
				if("on".equalsIgnoreCase(onoff)){
					edit = pref.edit();
					edit.putString("onoff", "off");
					// commit writes before returning, so a call that rings right after the tap
					// sees the new setting.
					edit.commit();
					imageView.setImageResource(R.drawable.off);
					lightView.setImageResource(R.drawable.offlight);
					Toast toast = Toast.makeText(getApplicationContext(), "Air Call Reciever Deactivated", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0);
					toast.show();
				} else 	if("off".equalsIgnoreCase(onoff)){
					edit = pref.edit();
					edit.putString("onoff", "on");
					edit.commit();
					imageView.setImageResource(R.drawable.on);
					lightView.setImageResource(R.drawable.onlight);
					Toast toast = Toast.makeText(getApplicationContext(), "Air Call Reciever Activated", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0);
					toast.show();
				}

			}
		});
		
		

	}

	@Override
	public void onBackPressed() {
		// The ad object sees the back press before the default handling finishes the activity.
		startAppAd.onBackPressed();
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}
}
