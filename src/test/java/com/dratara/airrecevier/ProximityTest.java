/*
 * Launches the launcher activity with Robolectric and checks that the "onoff" value in the
 * "proximity" preferences, the switch and light images, and the toast all agree. launch() finds
 * the package's launch intent, checks it targets Proximity, and takes the activity through setup,
 * which creates, starts and resumes it. The tests cover a first launch with nothing saved, a saved
 * "off", two taps on the switch image, and pause, resume and back.
 */
package com.dratara.airrecevier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProximityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same file and key IncomingCallTest writes, so the value toggled here is the one the
	 * receiver reads.
	 */
	private final SharedPreferences pref = context.getSharedPreferences("proximity", Context.MODE_PRIVATE);

	/** Starts the activity that the launcher starts. */
	private ActivityController<Proximity> launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails here if the manifest makes another activity the launcher.
		assertEquals(Proximity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(Proximity.class, launcher).setup();
	}

	private static void assertShows(Proximity activity, int switchImage, int lightImage) {
		// Compares the resource ids the drawables were created from: imageView2 holds the switch
		// image and imageView4 the light.
		assertEquals(switchImage, shadowOf(((ImageView) activity.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
		assertEquals(lightImage, shadowOf(((ImageView) activity.findViewById(R.id.imageView4)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstLaunchSavesOnAndShowsOn() {
		Proximity activity = launch().get();

		// Preferences start empty, so the first launch must write "on".
		assertEquals("on", pref.getString("onoff", null));
		assertShows(activity, R.drawable.on, R.drawable.onlight);
		assertEquals("Air Call Reciever Activated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedOffShowsOff() {
		pref.edit().putString("onoff", "off").commit();

		Proximity activity = launch().get();

		assertEquals("off", pref.getString("onoff", null));
		assertShows(activity, R.drawable.off, R.drawable.offlight);
		assertEquals("Air Call Reciever Deactivated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapTogglesOffAndBackOn() {
		Proximity activity = launch().get();

		// Each tap flips the stored value, both images and the toast together.
		activity.findViewById(R.id.imageView2).performClick();
		assertEquals("off", pref.getString("onoff", null));
		assertShows(activity, R.drawable.off, R.drawable.offlight);
		assertEquals("Air Call Reciever Deactivated", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.imageView2).performClick();
		assertEquals("on", pref.getString("onoff", null));
		assertShows(activity, R.drawable.on, R.drawable.onlight);
		assertEquals("Air Call Reciever Activated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAndComingBackKeepsTheScreen() {
		ActivityController<Proximity> controller = launch();

		// Pausing and resuming keeps the on images; back then finishes the activity.
		controller.pause().resume();
		assertShows(controller.get(), R.drawable.on, R.drawable.onlight);

		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
	}
}
