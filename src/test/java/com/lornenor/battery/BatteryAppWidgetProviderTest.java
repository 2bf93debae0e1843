/*
 * Robolectric tests that check the battery widget's picture pixel by pixel as battery, plug and
 * lifecycle broadcasts arrive. Each test first posts a sticky battery state with battery(). It
 * then places widgets with place(), which also sends the update Android would send, changes the
 * state and reads the bitmap back through assertPicture(). Every broadcast is followed by idling
 * the main looper, so the provider and its listener have redrawn before any assertion. The
 * listener outlives a single test, so dropListener() disables the provider after each one.
 */
package com.lornenor.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryAppWidgetProviderTest {
	/**
	 * Expected bar colours: the tests put the green/yellow edge between 26 and 25 percent and the
	 * yellow/red edge between 16 and 15 percent.
	 */
	private static final int GREEN = 0xFF75D000, YELLOW = 0xFFEDF604, RED = 0xFFEC0016;
	// The colours of the placeholder icons ac.png and usb.png
	private static final int AC_ICON = 0xFFE040FB, USB_ICON = 0xFF00BCD4;
	private static final int AC = BatteryManager.BATTERY_PLUGGED_AC, USB = BatteryManager.BATTERY_PLUGGED_USB;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Creates the widget ids and returns the view each widget last got, which assertPicture()
	 * reads.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

	@After
	public void dropListener() {
		// The provider keeps its listener in a static field, which outlives each test's application.
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
	}

	@Test
	public void placingDrawsTheBatteryOnEveryWidget() {
		// 150 of 200 is 75 percent, so the bar is expected to end at pixel 150, twice the
		// percentage, in green.
		battery(150, 200, AC);
		for (int id : place(2)) {
			assertPicture(id, 150, GREEN, AC_ICON);
		}
	}

	@Test
	public void listenerRedrawsOnNewPercentageAndPlugBroadcasts() {
		battery(150, 200, AC);
		int id = place(1)[0];
		battery(40, 200, AC);
		assertPicture(id, 40, YELLOW, AC_ICON);
		// The percentage stays at 20 while the plug goes to none, and the test expects no redraw,
		// so the AC icon stays until the power-disconnected broadcast below.
		battery(40, 200, 0);
		assertPicture(id, 40, YELLOW, AC_ICON);
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertPicture(id, 40, YELLOW, Color.BLACK);
	}

	@Test
	public void tapReadsTheBatteryAgain() {
		battery(150, 200, AC);
		int id = place(1)[0];
		// This keeps the percentage at 75, so the test expects the AC icon to stay until the click
		// makes the provider read the sticky state again.
		battery(150, 200, USB);
		widgets.getViewFor(id).findViewById(R.id.idImg_Battery).performClick();
		// Runs the work the click posted to the main looper before the picture is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertPicture(id, 150, GREEN, USB_ICON);
	}

	@Test
	public void removingOneOfSeveralKeepsTheListenerAndRemovingTheLastDropsIt() {
		battery(150, 200, AC);
		int id = place(2)[0];
		// Deleting one of two widgets must keep the listener, so the next battery change still
		// redraws at 20 percent.
		send(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		battery(40, 200, AC);
		assertPicture(id, 40, YELLOW, AC_ICON);
		// After disabling, the 75 percent state is ignored and the picture keeps its 20 percent
		// yellow bar.
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		battery(150, 200, AC);
		assertPicture(id, 40, YELLOW, AC_ICON);
		// A fresh update registers the listener again, so 20 of 200, which is 10 percent, draws a
		// red bar ending at pixel 20.
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		battery(20, 200, AC);
		assertPicture(id, 20, RED, AC_ICON);
	}

	@Test
	public void colourBandsChangeAtTheirEdgesAndOtherPlugValuesShowNoIcon() {
		int wireless = BatteryManager.BATTERY_PLUGGED_WIRELESS;
		// With a scale of 100 the bar ends at twice the level, so 26 gives 52; the wireless plug
		// expects black where the icon would be.
		battery(26, 100, wireless);
		int id = place(1)[0];
		assertPicture(id, 52, GREEN, Color.BLACK);
		battery(25, 100, wireless);
		assertPicture(id, 50, YELLOW, Color.BLACK);
		battery(16, 100, wireless);
		assertPicture(id, 32, YELLOW, Color.BLACK);
		battery(15, 100, wireless);
		assertPicture(id, 30, RED, Color.BLACK);
	}

	private void battery(int level, int scale, int plugged) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		// Idling delivers the sticky broadcast to a registered listener before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int[] place(int count) {
		int[] ids = widgets.createWidgets(BatteryAppWidgetProvider.class,
				R.layout.battery_appwidget_provider_layout, count);
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		return ids;
	}

	/** Sends the action to the provider through its manifest entry, as Android does. */
	private void send(String action) {
		broadcast(new Intent(action).setComponent(new ComponentName(context, BatteryAppWidgetProvider.class)));
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the bar's end and colour above the label, and the plug icon's place at the right. */
	private void assertPicture(int id, int barEnd, int barColour, int icon) {
		ImageView image = widgets.getViewFor(id).findViewById(R.id.idImg_Battery);
		Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Hex strings make a failing colour readable; row 8 is sampled on both sides of the bar
		// end, and the first pixel past the bar must be black.
		assertEquals(Integer.toHexString(barColour), Integer.toHexString(picture.getPixel(barEnd - 1, 8)));
		assertEquals(Integer.toHexString(Color.BLACK), Integer.toHexString(picture.getPixel(barEnd, 8)));
		// The plug icon is sampled at (188, 25).
		assertEquals(Integer.toHexString(icon), Integer.toHexString(picture.getPixel(188, 25)));
	}
}
