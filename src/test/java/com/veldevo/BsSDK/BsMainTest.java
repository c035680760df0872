/*
 * Builds BsMain through setup and gives the shadowed SensorManager an orientation sensor. It then
 * counts the registered listeners after setAutoRotation, after pause and after resume.
 */
package com.veldevo.BsSDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class BsMainTest {

	@Test
	public void autoRotationListensOnlyWhileTheActivityIsResumed() {
		ActivityController<BsMain> controller = Robolectric.buildActivity(BsMain.class).setup();
		BsMain main = controller.get();
		ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		// The sensor is added after setup but before setAutoRotation, so the registration has a
		// sensor to find.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));

		main.setAutoRotation(40, 40);
		assertEquals(1, sensors.getListeners().size());

		controller.pause();
		assertEquals(0, sensors.getListeners().size());

		// Resume registers the listener again without a second setAutoRotation call.
		controller.resume();
		assertEquals(1, sensors.getListeners().size());
	}
}
