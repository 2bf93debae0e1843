/*
 * Draws a battery gauge bitmap and pushes it to every placed instance of this app widget. Any
 * broadcast other than DISABLED makes sure a runtime receiver for screen-on, power
 * connect/disconnect and battery-changed events is registered on the application context. That
 * receiver turns those events into ACTION_APPWIDGET_UPDATE broadcasts aimed back at this provider.
 * The provider then reads the sticky battery intent, stores plug state and percentage in static
 * fields, redraws the shared bitmap and updates all widget ids at once.
 */
package com.lornenor.battery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.widget.RemoteViews;

public class BatteryAppWidgetProvider extends AppWidgetProvider{
	private static boolean isUsbCharge = false;
	private static boolean isAcCharge = false;
	/**
	 * Starts at -1, which no reading from 0 up to the scale produces, so the first battery-changed
	 * event always counts as a change.
	 */
	private static int lastBatteryPct=-1;
	/**
	 * Always overwritten in sendBatteryInfoMessage before update_battery_widget draws, so this
	 * initial value is never shown.
	 */
	private static int batteryPct=-50;
	/**
	 * Decoded once, then kept as a mutable copy that is redrawn in place on every update.
	 */
	private static Bitmap bmp = null;
	private static Bitmap bmp_ac = null;
	private static Bitmap bmp_usb = null;
	// Shared across provider instances, since a new one is created for every broadcast
	private static MyReceiver myReceiver = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// DISABLED arrives when the last widget is removed, so the listener stays while any widget
		// is placed. The next broadcast of any other kind registers it again.
		if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			if (myReceiver != null) {
				context.getApplicationContext().unregisterReceiver(myReceiver);
				myReceiver = null;
			}
		} else {
			if (myReceiver == null) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_POWER_CONNECTED);
				filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				myReceiver = new MyReceiver();
				context.getApplicationContext().registerReceiver(myReceiver, filter);
			}
			// Runs for every non-DISABLED broadcast, including update broadcasts and the widget's
			// own click action, so any of them refreshes the image.
			bat_status(context);			
		}
		// Still lets the base class dispatch its usual lifecycle callbacks for the same intent.
		super.onReceive(context, intent);
	}
	
	private void bat_status(Context context)
	{
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    // Registering a null receiver registers nothing and just returns the current sticky
	    // ACTION_BATTERY_CHANGED intent.
	    Intent batteryStatus = context.getApplicationContext().registerReceiver(null, iFilter);
		sendBatteryInfoMessage(context, batteryStatus);
	}
	
	
	private void sendBatteryInfoMessage(Context context, Intent batteryStatus) {
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		isUsbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		isAcCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
		// The float cast avoids integer division; for example, level 3 with scale 4 gives 0.75 *
		// 100 = 75.
		batteryPct = (int) (((float) batteryLevel / scale) * 100);
		update_battery_widget(context);

	}
	
	private static void update_battery_widget(Context context)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, BatteryAppWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		// With no placed widgets nothing is drawn, so the bitmap is not built needlessly.
		if (allWidgetIds != null && allWidgetIds.length > 0)
		{
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.battery_appwidget_provider_layout);
	        set_battery_image(remoteViews,context);
	        Intent intent = new Intent(context,BatteryAppWidgetProvider.class);
	        intent.setAction(actionClickBatteryWidget);
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and a tap
	        // sends the click action to onReceive, which refreshes the widget.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        remoteViews.setOnClickPendingIntent(R.id.idImg_Battery, pendingIntent);
	        // Instruct the widget manager to update the widget
	        appWidgetManager.updateAppWidget(allWidgetIds, remoteViews);
		}
	}
	
	private static void set_battery_image(RemoteViews remoteViews, Context context){
				
		if (bmp==null)
		{
	        bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.battery_preview) ;
	        bmp_ac = BitmapFactory.decodeResource(context.getResources(),R.drawable.ac);
	        bmp_usb = BitmapFactory.decodeResource(context.getResources(),R.drawable.usb);
			// Canvas needs a mutable bitmap, so the decoded resource is replaced by a mutable
			// copy.
			bmp = bmp.copy(bmp.getConfig(), true);
		}
        Canvas canvas=new Canvas(bmp);
		Paint pt=new Paint();
		pt.setAlpha(0);
		pt.setColor(Color.BLACK);
		canvas.drawBitmap(bmp,0,0,pt);
		pt.setStyle(Style.FILL);
		// setColor(Color.BLACK) reset the alpha to opaque, so this fill wipes the previous frame
		// before the gauge is redrawn.
		canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), pt);
		pt.setAlpha(255);
		// Fill width scales with the percentage; for example, a 200 px wide bitmap at 57% gives
		// 114 px.
		int w=(bmp.getWidth()*batteryPct)/100;
		// Above 25 percent, from 16 to 25, and 15 or below each pick a different fill color.
		if(batteryPct>25)
			pt.setColor(0xFF75D000);
		else if(batteryPct>15)
			pt.setColor(0xFFEDF604);
		else
			pt.setColor(0xFFEC0016);
		canvas.drawRect(0, 0, w, bmp.getHeight(), pt);
		pt.setStyle(Style.STROKE);
		pt.setStrokeWidth(4);
		pt.setColor(Color.WHITE);
		canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), pt);

        pt.setAntiAlias(true);
		pt.setAlpha(255);
		pt.setTextSize(20);// in px
		pt.setFakeBoldText(true);
		pt.setColor(0xFF2617ED);
		pt.setStyle(Style.STROKE);
		// The label is drawn twice, first as a 20 px stroked outline and then as 19 px filled text
		// shifted 1 px right and 1 px up, which gives it an outline.
		canvas.drawText(String.valueOf(batteryPct)+"%",bmp.getWidth()/2-20,bmp.getHeight()/2+8, pt);		
		pt.setStyle(Style.FILL);
		pt.setColor(Color.WHITE);
		pt.setTextSize(19);// in px
		canvas.drawText(String.valueOf(batteryPct)+"%",bmp.getWidth()/2+1-20,bmp.getHeight()/2+8-1, pt);		
		
		// USB wins over AC. The USB icon sits 6 px in from the right edge, while the AC icon is
		// flush right, and both are centered vertically; for example, height 60 with a 30 px icon
		// gives y = 15.
		if(isUsbCharge==true)
		{
			Rect rect = new Rect();
			rect.set(0, 0, bmp_usb.getWidth(), bmp_usb.getHeight());
			RectF dest = new RectF();
			float x = bmp.getWidth()-bmp_usb.getWidth()-6;
			float y = (bmp.getHeight()-bmp_usb.getHeight())/2;
			dest.set(x, y, x + bmp_usb.getWidth(), y + bmp_usb.getHeight());
			canvas.drawBitmap(bmp_usb, rect, dest, pt);
		}
		else if(isAcCharge==true)
		{
			Rect rect = new Rect();
			rect.set(0, 0, bmp_ac.getWidth(), bmp_ac.getHeight());
			RectF dest = new RectF();
			float x = bmp.getWidth()-bmp_ac.getWidth();
			float y = (bmp.getHeight()-bmp_ac.getHeight())/2;
			dest.set(x, y, x + bmp_ac.getWidth(), y + bmp_ac.getHeight());
			canvas.drawBitmap(bmp_ac, rect, dest, pt);
		}
		
		canvas.setBitmap(bmp);
        // The same bitmap object is handed over on every update, after being redrawn in place.
        remoteViews.setImageViewBitmap(R.id.idImg_Battery, bmp);
	}
	
	/**
	 * onReceive never checks for this action, so a click simply takes the general refresh branch.
	 */
	private static final String actionClickBatteryWidget="actionClickBatteryWidget";

	/**
	 * Forwards system events as update broadcasts to the provider. Battery changes are forwarded
	 * only when the whole percentage moves, while screen-on and power events always are.
	 */
	public class MyReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
				int new_batteryPct = (int) (((float) batteryLevel / scale) * 100);

				if (new_batteryPct!=lastBatteryPct)
				{
					lastBatteryPct=new_batteryPct;
					Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context,
							BatteryAppWidgetProvider.class);
					context.sendBroadcast(updateIntent);
				}
			}
			else
			{
				Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context,
						BatteryAppWidgetProvider.class);
				context.sendBroadcast(updateIntent);
			}
		}
	}
}
