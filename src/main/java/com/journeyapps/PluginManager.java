package com.journeyapps;

import android.content.Context;

import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.widgets.Widget;
import com.brinorio.rhino.ui.ViewItem;

/**
 * Registry of widgets for item kinds the program does not know. None are registered, so unknown
 * items get no widget.
 */
public class PluginManager {
	private static PluginManager instance;

	public static PluginManager getInstance(Context context) {
		if (instance == null) {
			instance = new PluginManager();
		}
		return instance;
	}

	public Widget createWidget(WidgetEnvironment environment, ViewItem item) {
		return null;
	}
}
