/*
 * Drives the incoming-call receiver under Robolectric by broadcasting phone-state intents and
 * feeding proximity readings, then checks what the receiver did. The checks cover the sensor
 * listeners it registered, the media-button broadcasts it sent, the speakerphone state and calls
 * to endCall on a telephony binder. setUp must run first: it resets the receiver's static state,
 * registers the binder and saves "on". The helpers share one sensor: ring() adds it to the manager
 * before the RINGING broadcast, and read() feeds it timed readings.
 */
package com.dratara.airrecevier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	/**
	 * The tests treat 0 as a covered sensor and 5, which setUp also makes the sensor's maximum
	 * range, as uncovered.
	 */
	private static final float NEAR = 0f;
	private static final float FAR = 5f;

	/** Stands in for the old telephony service, which SDK 35 no longer has. */
	public static class TelephonyStandIn implements ITelephony {
		/**
		 * Counts endCall calls, so a test can tell a hang-up or rejection (1) from nothing (0).
		 */
		int ended;

		@Override
		public void silenceRinger() {
		}

		@Override
		public void answerRingingCall() {
		}

		public boolean endCall() {
			ended++;
			return true;
		}

		@Override
		public IBinder asBinder() {
			return new Binder();
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Used to add the sensor, push readings to registered listeners and count them.
	 */
	private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
	private final TelephonyStandIn telephony = new TelephonyStandIn();
	private Sensor proximity;

	@Before
	public void setUp() {
		// A new process: the first-reading check runs again, and no telephony service is cached.
		IncomingCall.firsttime = 0;
		// Clearing this static means a service cached by an earlier test cannot be reused during
		// this one.
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
		// The sensor is created here but only added to the manager in ring();
		// ringingWithoutSensorToasts depends on it being absent.
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(FAR);
		ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, telephony);
		save("on");
	}

	private void save(String onoff) {
		// commit writes synchronously, so the receiver sees the value on the very next broadcast.
		context.getSharedPreferences("proximity", Context.MODE_PRIVATE).edit().putString("onoff", onoff).commit();
	}

	private void phone(String state) {
		// Only RINGING also sets the TelephonyManager call state; the receiver looks at it too, as
		// waveWhenNoLongerRingingAnswersNothing shows.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		// Idling the main looper delivers the broadcast before returning, so assertions see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void ring() {
		sensors.addSensor(proximity);
		phone(TelephonyManager.EXTRA_STATE_RINGING);
	}

	/** Sends readings a few milliseconds apart, as a hand moves. */
	private void read(float... values) throws InterruptedException {
		for (float value : values) {
			// The sleep comes before each reading, so read(NEAR, FAR) spans about 40 ms.
			Thread.sleep(20);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {value}).build());
		}
	}

	private List<KeyEvent> headsetPresses() {
		List<KeyEvent> presses = new ArrayList<>();
		// Scans every broadcast the app sent, phone-state ones included, keeping only media-button
		// key events.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
				presses.add((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
		return presses;
	}

	private boolean speakerOn() {
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
	}

	@Test
	public void ringingWhenOnListens() {
		ring();
		assertEquals(1, sensors.getListeners().size());
	}

	@Test
	public void ringingWhenOffListensToNothing() {
		save("off");
		ring();
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void ringingWithoutSensorToasts() {
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals("No Proximity Sensor Found! ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quickWaveAnswersWithHeadsetButtonAndSpeaker() throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_speakerphone", true).commit();
		ring();

		// Two near-far swings answer nothing; the next swing completes the gesture, and the answer
		// shows up as one headset-hook press sent as down then up.
		read(NEAR, FAR, NEAR, FAR);
		assertTrue(headsetPresses().isEmpty());
		read(NEAR, FAR);
		List<KeyEvent> presses = headsetPresses();
		assertEquals(2, presses.size());
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, presses.get(0).getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, presses.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, presses.get(1).getAction());
		assertTrue(speakerOn());
		assertEquals(0, telephony.ended);
	}

	@Test
	public void longWaveRejects() throws InterruptedException {
		ring();
		// Five near readings take about 100 ms; with the sleep, near is held past a second before
		// far, which rejects instead of answering.
		read(NEAR, NEAR, NEAR, NEAR, NEAR);
		Thread.sleep(1100);
		read(FAR);

		assertEquals(1, telephony.ended);
		assertTrue(headsetPresses().isEmpty());
	}

	@Test
	public void waveDuringCallHangsUp() throws InterruptedException {
		ring();
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// Once off-hook, a single near-far swing ends the call.
		read(NEAR, FAR);

		assertEquals(1, telephony.ended);
	}

	@Test
	public void idleStopsListening() {
		ring();
		phone(TelephonyManager.EXTRA_STATE_IDLE);

		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void idleReachingNewReceiverStopsListening() {
		// On a phone each broadcast reaches a new receiver; a second ring is a waiting call.
		sensors.addSensor(proximity);
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		// Two separate instances still leave one listener, so registration must not depend on the
		// instance.
		new IncomingCall().onReceive(context, ringing);
		new IncomingCall().onReceive(context, ringing);
		assertEquals(1, sensors.getListeners().size());

		// A third instance receiving IDLE removes the listener the first one registered.
		new IncomingCall().onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void firstReadingFarSkipsOneMore() throws InterruptedException {
		ring();
		// Compared with the quick wave, a leading far reading means five readings are not enough
		// and seven are.
		read(FAR, NEAR, FAR, NEAR, FAR);
		assertTrue(headsetPresses().isEmpty());

		read(NEAR, FAR);
		assertEquals(2, headsetPresses().size());
	}

	@Test
	public void farWithoutNearAnswersNothing() throws InterruptedException {
		ring();
		// Seven far readings with no near in between neither answer nor end the call.
		read(FAR, FAR, FAR, FAR, FAR, FAR, FAR);

		assertTrue(headsetPresses().isEmpty());
		assertEquals(0, telephony.ended);
	}

	@Test
	public void waveWhenNoLongerRingingAnswersNothing() throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_speakerphone", true).commit();
		ring();
		// The call state goes idle without a broadcast, so the receiver still listens but must not
		// answer or turn the speaker on.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		read(NEAR, NEAR, NEAR, NEAR, NEAR, FAR);

		assertTrue(headsetPresses().isEmpty());
		assertFalse(speakerOn());
	}

	@Test
	public void waveHeldThreeSecondsDuringCallDoesNotHangUp() throws InterruptedException {
		ring();
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		read(NEAR);
		// Near held over three seconds during a call, then far, must not hang up, unlike the quick
		// swing in waveDuringCallHangsUp.
		Thread.sleep(3100);
		read(FAR);

		assertEquals(0, telephony.ended);
	}
}
