/*
 * Caches the application context, a layout inflater, the default display's pixel size and the
 * screen density in static fields when the process starts. It exposes these values, along with
 * toast helpers, to code that has no Context at hand.
 */
package hung.nguyentien.pikachu;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;

public class ThisApplication extends Application {

	private static Context appContext;
	private static LayoutInflater layoutInflater;
	/**
	 * These hold 0, 0 and 1.0 until onCreate runs, and they are read only once, there.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static float density = 1.0f;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		layoutInflater = LayoutInflater.from(appContext);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static float getDensity() {
		return density;
	}

	/**
	 * The toast helpers use appContext, so they need onCreate to have run first; the int overloads
	 * look up a string resource before showing it.
	 */
	public static void showToastLong(String message) {
		Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(String message) {
		Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(int stringRes) {
		Toast.makeText(appContext, appContext.getResources().getString(stringRes), Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(int stringRes) {
		Toast.makeText(appContext, appContext.getResources().getString(stringRes), Toast.LENGTH_SHORT).show();
	}
}
