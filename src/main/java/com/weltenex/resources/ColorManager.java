/*
 * Keeps three theme colors in static fields that every caller shares. reload fills them from a
 * JSON object of color strings, falling back to the app's color resources for any missing key. The
 * static getColor then answers theme color requests, and several widget fill-color requests, from
 * those cached values, and reads every other resource id from the Context. reload must run before
 * getColor; until then the cached colors are 0.
 */
package com.weltenex.resources;

import android.content.Context;
import android.graphics.Color;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;

import org.json.JSONObject;

public class ColorManager {

	private static int colorTheme;
	private static int colorThemeGradientTop;
	private static int colorThemeGradientBottom;
	
	private final WelteNexApplication app;
	
	public ColorManager(WelteNexApplication app) {
		this.app = app;
	}

	public void reload(JSONObject colors) {
		colorTheme = getColorFromJson(colors, "theme_color", R.color.theme_color);
		colorThemeGradientTop = getColorFromJson(colors, "theme_color_gradient_top", R.color.theme_color_gradient_top);
		colorThemeGradientBottom = getColorFromJson(colors, "theme_color_gradient_bottom", R.color.theme_color_gradient_bottom);
		// %6H prints the hex of each Integer's hash code, which is its ARGB value, so opaque
		// colors appear as eight hex digits.
		app.logDebug("ColorManager.Refresh: theme: #%6H, theme_top: #%6H, theme_bottom: #%6H (JSON: %s)", colorTheme, colorThemeGradientTop, colorThemeGradientBottom, colors.toString());
	}
	private int getColorFromJson(JSONObject colors, String colorName, int defaultRes) {
		if (colors.has(colorName)) {
			// If a key is present but its string is not a color that Color.parseColor accepts, the
			// call throws and reload stops partway.
			return Color.parseColor(colors.optString(colorName));
		}
		else {
			return app.getResources().getColor(defaultRes);
		}
	}
	
	/**
	 * Returns the cached partner theme colors for the theme color resources,
	 * otherwise the color from the Context resources.
	 */
	public static int getColor(Context context, int resourceId) {

		WelteNexApplication.LogVerbose("ColorManager.getColor(%s)", context.getResources().getResourceEntryName(resourceId));

		if (resourceId == R.color.theme_color) return colorTheme;
		// The gradient ends of the quiz progress bar, percent gauge and step selector are tied to
		// the partner's top and bottom colors, so those widgets follow the theme.
		if (resourceId == R.color.theme_color_gradient_top ||
				resourceId == R.color.DefaultQuizProgressBar_fillColorTop ||
				resourceId == R.color.HorizontalPercentGauge_fillColorRight ||
				resourceId == R.color.VerticalStepSelector_fillColorTop) return colorThemeGradientTop;
		if (resourceId == R.color.theme_color_gradient_bottom ||
				resourceId == R.color.DefaultQuizProgressBar_fillColorBottom ||
				resourceId == R.color.HorizontalPercentGauge_fillColorLeft ||
				resourceId == R.color.VerticalStepSelector_fillColorBottom) return colorThemeGradientBottom;
		
		// not parameterized, use Context resources
		return context.getResources().getColor(resourceId);
	}
}
