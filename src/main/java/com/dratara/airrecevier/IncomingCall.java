package com.dratara.airrecevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class IncomingCall extends BroadcastReceiver implements SensorEventListener{
	/**
	 * These are static because the fields must outlast one broadcast: flag and stage carry the
	 * call progress from the ringing broadcast into later sensor events.
	 */
	static String state;
	static int flag = 0;
	static int stage = 0;
	static int proximityFlag = 0;
	/**
	 * This is never reset, so the extra check for the first reading runs once per process, not
	 * once per call.
	 */
	static int firsttime = 0;
	String phonenumber;
	long startMillis,endMillis,diff;
	float range;
	Context appContext;
	static SensorManager sensorManager;
	static SharedPreferences pref;
	static SharedPreferences.Editor edit;
	static final String prefsName ="proximity";
	static String onoff;
	Sensor proximitySensor;
	/** The receiver that listens: each broadcast may reach a new one, so the idle branch unregisters this. */
	static IncomingCall listener;
	
	int SDK_INT;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// get all incoming intent
		this.appContext = context;
		this.phonenumber = null;
		SDK_INT = Build.VERSION.SDK_INT;
		
		if(bundle != null){
			Log.d("event",bundle.toString());
			state = bundle.getString(TelephonyManager.EXTRA_STATE);
			Log.d("State: ", state);
			pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			edit = pref.edit();
			 onoff = pref.getString("onoff", null);

			if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)){
				//receive the caller phone number

				this.phonenumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				
				sensorManager=(SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
				proximitySensor=sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				
				if("on".equalsIgnoreCase(onoff)){
					// The listener is registered only when the saved setting is "on".
					// proximityFlag 20 records that, so the idle branch knows there is something
					// to unregister. A listener left from a waiting call's ring is dropped first.
					sensorManager.unregisterListener(listener);
					listener = this;
					sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 			SensorManager.SENSOR_DELAY_NORMAL);
					proximityFlag = 20;
				}
				
				// This puts the start time 100000 ms in the future, so diff stays negative until a
				// "near" reading sets the real start. Until then, a "far" reading under flag 5
				// neither accepts nor ends the call.
				startMillis=System.currentTimeMillis()+100000;
				endMillis = startMillis;
				diff = endMillis - startMillis;

				// Without a proximity sensor, range keeps its default, and the "far" comparison in
				// onSensorChanged depends on it.
				if(proximitySensor == null) Toast.makeText(context, "No Proximity Sensor Found! ", Toast.LENGTH_LONG).show();
				else{
					range = proximitySensor.getMaximumRange();
				}
				// Each ringing broadcast restarts the event count, so the first readings of a new
				// call are ignored again.
				flag = 0;
				stage = 0;
			}

			 if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)){

				// Call is in progress
				stage = 1000;
			}

			if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)){
				// Case: Phone call is disconnected
				try {
					// This blocks onReceive for 3 s before the listener is dropped, and it runs on
					// the thread that delivered the broadcast.
					Thread.sleep(3000, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(proximityFlag == 20)
					sensorManager.unregisterListener(listener);
			}
		}
	}

	public IBinder peekService(Context myContext, Intent service) {
		return super.peekService(myContext, service);    
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// The first few events after ringing starts are ignored (flag 1);
		// afterwards a wave accepts or rejects while ringing (flag 5) or ends an active call (flag 10)
		if(SDK_INT <=Build.VERSION_CODES.JELLY_BEAN_MR1){
		if(stage == 0 || stage ==1) {
			flag = 1;
			stage++;
		}
		else if(stage == 1000){
			flag=10;
		}else
			flag = 5;
		
		}else if (SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1){
		if(stage == 0 || stage ==1 || stage == 2 || stage == 3 ) {
			flag = 1;
			stage++;
		}
		else if(stage == 1000){
			flag=10;
		}else
			flag = 5;
		}
		
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// On newer SDKs, if the very first reading is already "far", one extra early event is
			// skipped.
			if(firsttime == 0 && SDK_INT >Build.VERSION_CODES.JELLY_BEAN_MR1){
				firsttime++;
				if(event.values[0]==range) stage--;
			}
			// The sensor reports its maximum range when nothing is near, so an exact match means
			// the hand moved away.
			if (event.values[0] == range ) {
				// Proximity is going away
				endMillis = System.currentTimeMillis();
				diff = endMillis - startMillis;

				if(flag == 5) {
					// Near then far in under 1 s accepts, and held for 1 s or more rejects. For
					// example, near at t and far at t+600 accepts, while far at t+1500 ends the
					// call.
					if(diff < 1000 && diff > 0) {
						acceptcall();
					} else if(diff >= 1000){
						endcall();
					}
				}
				else if(flag == 10 && diff < 3000) {
					endcall();
				}
			}                
			else {
				// Proximity is coming closer
				startMillis = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	

	public void acceptcall() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);

		TelephonyManager tm = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Nothing happens once the call is no longer ringing, so late sensor events cannot answer.
		if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
			return;
		}

		// Accept the call
		try {
			answerPhoneAidl(appContext);
		} catch (Throwable e) {
			e.printStackTrace();
			// If the reflective AIDL answer throws, a simulated headset button press is tried
			// instead.
			answerPhoneHeadsethook(appContext);
		}

		// Enable the speaker phone in case it was disabled for the current call
		if(prefs.getBoolean("use_speakerphone",false))
			enableSpeakerPhone(appContext);
	}

	private void enableSpeakerPhone(final Context ctx) {
		AudioManager audioManager = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);

		audioManager.setSpeakerphoneOn(true);

	}

	/**
	 * Emulates Headset Hook Button event to pick the incoming call
	 */
	private void answerPhoneHeadsethook(final Context ctx) {
		// Simulate a press of the headset button to pick up the call
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		ctx.sendOrderedBroadcast(buttonDown,
				"android.permission.CALL_PRIVILEGED");

		// Release the headset button
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK));
		ctx.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}

	/**
	 * Receives a call using Telephony service and AIDL message
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void answerPhoneAidl(Context ctx) throws Exception {
		// Set up communication with the telephony service
		TelephonyManager tm = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getITelephony is not public, so it is reached by reflection and made accessible.
		Class c = Class.forName(tm.getClass().getName());
		Method m = c.getDeclaredMethod("getITelephony");
		m.setAccessible(true);
		ITelephony telephonyService = (ITelephony) m.invoke(tm);
		// Accept the call
		telephonyService.silenceRinger();
		telephonyService.answerRingingCall();
	}


	public void endcall(){
		
		TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		Class c = null;
		try {
			c = Class.forName(tm.getClass().getName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Method m=null;

		try {
			m = c.getDeclaredMethod("getITelephony");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if(m!=null) {
			m.setAccessible(true);
			Object telephonyService = null;
			try {
				telephonyService = m.invoke(tm);
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				e.printStackTrace();
			}

			try {
				c = Class.forName(telephonyService.getClass().getName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			try {
				m = c.getDeclaredMethod("endCall");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			if(m!=null)
				m.setAccessible(true);

			// Failures here are silently ignored, and the 3 s sleep that follows still runs.
			try {
				m.invoke(telephonyService);
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
			}

			try {
				Thread.sleep(3000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
