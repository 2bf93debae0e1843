/*
 * Renders one widget outside a device and writes its picture to target/widget.png for viewing. It
 * first posts a sticky battery state taken from the system properties level, scale and plugged. It
 * then creates the widget, sends it the update a launcher would trigger and idles the main looper
 * so the provider draws. Finally it saves the image view's bitmap as PNG.
 */
package com.lornenor.battery;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the launcher's and the system's part in Robolectric, places one widget and
 * saves what it shows. Run it with
 * {@code mvn test -Dtest=PlaceWidget -Dlevel=57 -Dscale=100 -Dplugged=1}
 * (plugged: 1 AC, 2 USB, 0 none).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceWidget {
	@Test
	public void place() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Integer.getInteger reads system properties such as -Dlevel=57 and falls back to 57, 100
		// and 1 when a property is missing or not a number. As in the tests, the sticky state is
		// sent before the update so it is there when the widget draws.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("level", 57))
				.putExtra(BatteryManager.EXTRA_SCALE, Integer.getInteger("scale", 100))
				.putExtra(BatteryManager.EXTRA_PLUGGED, Integer.getInteger("plugged", 1)));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int id = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.battery_appwidget_provider_layout);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(context, BatteryAppWidgetProvider.class)));
		// Without idling, the update would still be queued when the picture is read.
		shadowOf(Looper.getMainLooper()).idle();

		ImageView image = widgets.getViewFor(id).findViewById(R.id.idImg_Battery);
		Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The path is relative to the working directory, and an existing file is overwritten.
		File file = new File("target/widget.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Widget picture: " + file.getAbsolutePath());
	}
}
