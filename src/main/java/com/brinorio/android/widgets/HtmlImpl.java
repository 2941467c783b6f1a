/*
 * Inflates a WebView and loads the item's HTML, which is evaluated against the scope on each
 * refresh.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.HtmlItem;

/**
 * Shows the item's HTML in a WebView, reloading only when the text changes.
 */
public class HtmlImpl extends Widget<HtmlItem> {
	private String html;

	public HtmlImpl(WidgetEnvironment environment, HtmlItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_html));
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		String content = getItem().getHtml(scope);
		// Null HTML is treated as an empty page.
		if (content == null) {
			content = "";
		}
		// The html field starts as null, so the first refresh always loads, even an empty page.
		// After that, unchanged text skips the reload, which would otherwise reset the page on
		// every refresh.
		if (!content.equals(html)) {
			html = content;
			((WebView) getView()).loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		}
	}
}
