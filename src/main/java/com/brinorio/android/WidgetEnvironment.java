/*
 * Widgets reach the screen that shows them through these methods. The shown widgets use it as
 * follows: BarcodeImpl starts an activity through it and gets the scan back in onActivityResult.
 * ButtonImpl hands its link or on-press call to it, together with its validate flag. ChoiceWidget
 * reports script errors with toastValidation. DisplayImageImpl opens application files through
 * getApplicationInstance.
 */
package com.brinorio.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.android.widgets.Widget;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.Link;

/**
 * What widgets may ask of the screen that shows them.
 */
public interface WidgetEnvironment {
	FragmentActivity getActivity();

	Evaluable getScope();

	ApplicationInstance getApplicationInstance();

	void startActivity(Widget widget, Intent intent, Bundle extraData);

	void claimRequestCode(Widget widget, int requestCode, Bundle extraData);

	void toastValidation(String message);

	boolean showValidationErrors();

	void showError(int errorResource, Throwable exception);

	void watch(String expression, ExpressionWatcher watcher);

	void nextTick();

	void performAction(FunctionCall action);

	void performButtonAction(FunctionCall action, boolean validate);

	void performLink(Link link, boolean validate);

	void queueAction(FunctionCall action);

	void queueOne(String tag, FunctionCall action);
}
