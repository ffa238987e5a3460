/*
 * Static helpers for views. They convert dp and sp to pixels using the application context's
 * display metrics, set backgrounds and read the screen size through whichever API the running
 * Android version offers, and unwrap a ListView's adapter.
 */
package com.lanvadex.v2.util;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.common.base.Optional;
import com.lanvadex.v2.MGLanvadex;

import org.jetbrains.annotations.NotNull;

public abstract class MGViewUtils {

	/**
	 * The float result is truncated, so at density 1.5 a value of 25 dp gives 37.5 and returns 37.
	 */
	public static int DipToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, MGLanvadex.getContext().getResources().getDisplayMetrics());
	}
	
	public static int SpToPixels(int sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, MGLanvadex.getContext().getResources().getDisplayMetrics());
	}
	
	@SuppressLint("NewApi")
	public static void setBackgroundDrawable(@NotNull View view, Drawable background) {
		// setBackground exists from API 16. Older versions use the deprecated
		// setBackgroundDrawable, which has the same effect.
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(background);
		} else {
			@SuppressWarnings("deprecation")
			Drawable d = background;
			view.setBackgroundDrawable(d);
		}
	}
	
	@SuppressLint("NewApi")
	public static int getScreenWidth(@NotNull SherlockFragmentActivity context) {
		Display display = context.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Display.getSize exists from API 13. Earlier versions read getWidth and getHeight
		// directly.
		if (Build.VERSION.SDK_INT >= 13) {
			display.getSize(size);
			return size.x;
		} else {
			return display.getWidth();
		}
	}
	
	@SuppressLint("NewApi")
	public static int getScreenHeight(@NotNull SherlockFragmentActivity context) {
		Display display = context.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= 13) {
			display.getSize(size);
			return size.y;
		} else {
			return display.getHeight();
		}
	}
	
	/**
	 * @param v View to grab wrapped adapter from
	 * @param klass Adapter class to cast the wrapped adapter to
	 * 
	 * @return Absent if no adapter exists, otherwise the wrapped adapter cast to the provided class
	 */
	public static <T> Optional<T> getWrappedAdapter(ListView v, Class<T> klass) {
		// Assumes the ListView wraps its adapter in a HeaderViewListAdapter, which it does when a
		// header or footer view was added before setAdapter. Otherwise the cast throws
		// ClassCastException.
		HeaderViewListAdapter baseAdapter = (HeaderViewListAdapter) v.getAdapter();
		return baseAdapter == null ? Optional.<T>absent() : Optional.of(klass.cast(baseAdapter.getWrappedAdapter())); 
	}
}
