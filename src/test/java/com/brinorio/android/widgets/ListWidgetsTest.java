/*
 * Drives the choice, list, table and menu widgets of the sample /lists view in a ViewActivity and
 * checks the values bound in its ViewInstance. The helpers walk the window's views for a label's
 * text and take the view that follows the label. click and select then run posted main-looper
 * work, so bindings update before the assertions. openedPerson reads the activity start that a
 * person link or menu entry makes. Each test changes values on one side, through the widgets or
 * the view, and reads them on the other.
 */
package com.brinorio.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.brinorio.android.ApplicationSyncTest;
import com.brinorio.android.ViewActivity;
import com.brinorio.data.Item;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.schema.MultipleChoiceStringType;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The choice, list, table and menu widgets on the sample application's view /lists, shown by
 * ViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {
	private ActivityController<ViewActivity> controller;
	private ViewActivity activity;
	private ViewInstance view;

	@Before
	public void showListsView() throws Exception {
		// Installs the sample application before the activity is built; the intent's view name
		// extra then makes the activity show /lists.
		ApplicationSyncTest.installSample(RuntimeEnvironment.getApplication(), "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
				.putExtra("com.brinorio.view.name", "/lists");
		// setup takes the activity to the resumed state. The controller is kept so that a test can
		// pause and resume the activity later.
		controller = Robolectric.buildActivity(ViewActivity.class, intent).setup();
		activity = controller.get();
		view = activity.getViewInstance();
	}

	/** The first view showing the text. */
	private static View find(View root, String text) {
		// Depth-first search. A TextView whose text equals the label is returned; otherwise the
		// children are searched in order and the first hit wins. Returns null when nothing
		// matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private View find(String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/** The widget's view, which follows its label. */
	private View widget(String label) {
		View labelView = find(label);
		ViewGroup parent = (ViewGroup) labelView.getParent();
		// The widget is the next sibling of its label in the same parent, so this relies on the
		// layout placing each widget right after its label.
		return parent.getChildAt(parent.indexOfChild(labelView) + 1);
	}

	private Spinner spinner(String label) {
		return (Spinner) ((ViewGroup) widget(label)).getChildAt(0);
	}

	private void click(String text) {
		find(text).performClick();
		// Runs the work posted by the click so the bound value is updated before the test reads
		// it.
		ShadowLooper.idleMainLooper();
	}

	private void select(String label, int position) {
		spinner(label).setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	/** The id of the person the view /person was opened with. */
	private String openedPerson() {
		// Takes the next activity started for result and reads the view name and the person
		// parameter from its intent.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("/person", intent.getStringExtra("com.brinorio.view.name"));
		return intent.getBundleExtra("com.brinorio.view.parameters").getString("person");
	}

	@Test
	public void pickedChoicesAreBound() throws Exception {
		select("Size", 2);
		assertEquals(2, view.get("size"));
		click("Blue");
		assertEquals("blue", view.get("colour"));
		click("Milk");
		click("Sugar");
		// Clicking Milk and Sugar selects both, and the bound value equals a multiple-choice value
		// holding both strings.
		assertEquals(MultipleChoiceStringType.create("milk", "sugar"), view.get("extras"));
		click("Milk");
		click("Sugar");
		// Clicking both again deselects them. With nothing picked, the bound value is null rather
		// than an empty set.
		assertNull(view.get("extras"));
		// a value set by the script shows
		view.set("size", 1);
		// refreshAll pushes the script's value back into the widgets, which moves the spinner to
		// position 1.
		activity.refreshAll();
		assertEquals(1, spinner("Size").getSelectedItemPosition());
	}

	@Test
	public void listsShowQueryObjectsAndMenuEntriesRun() throws Exception {
		click("Add a person");
		click("Add a person");
		select("Person", 2);
		Item chosen = (Item) view.get("chosen");
		// Position 2 of the Person spinner binds the item named Person 2 to chosen.
		assertEquals("Person 2", chosen.get("name"));
		// reloaded objects keep the chosen one picked
		activity.refreshAll();
		// After refreshAll reloads the query's objects, the spinner stays on position 2, so the
		// chosen item is found again in the new list.
		assertEquals(2, spinner("Person").getSelectedItemPosition());

		ViewGroup ages = (ViewGroup) widget("Ages");
		// The Ages table has three rows. Row 0 holds the heading Age in column 1, and row 2 holds
		// the value 21 in the same column.
		assertEquals(3, ages.getChildCount());
		assertEquals("Age", ((TextView) ((TableRow) ages.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("21", ((TextView) ((TableRow) ages.getChildAt(2)).getChildAt(1)).getText().toString());

		click("Person 1");
		// The store's first person is checked by name and by id against the one the click opened.
		Item first = (Item) view.getApplicationInstance().getStore().getAll("person").iterator().next();
		assertEquals("Person 1", first.get("name"));
		assertEquals(first.getId().toString(), openedPerson());
		// Pausing and resuming brings the activity back after the started activity, before the
		// next entry is clicked.
		controller.pause().resume();

		// the link entry validates first
		click("Open the chosen person");
		// With size, colour and extras still empty, the entry starts nothing and a toast reports
		// the empty required field.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("A required field is empty", ShadowToast.getTextOfLatestToast());
		select("Size", 1);
		click("Red");
		click("Milk");
		click("Open the chosen person");
		// Once those three choices have values, the same entry opens /person with the chosen
		// item's id.
		assertEquals(chosen.getId().toString(), openedPerson());
	}

	@Test
	public void requiredChoicesLeftEmptyFailValidation() throws Exception {
		view.set("size", 1);
		view.set("colour", "red");
		view.set("extras", MultipleChoiceStringType.create("milk"));
		view.set("chosen", view.getApplicationInstance().getStore().create("person", null));
		// With all four required values set, the view validates.
		assertTrue(activity.validate());
		// Each value in turn is set to null, validation must fail with the field name as the
		// assertion message, and the value is restored. Exactly one field is empty at a time.
		for (String name : new String[] {"size", "colour", "extras", "chosen"}) {
			Object value = view.get(name);
			view.set(name, null);
			assertFalse(name, activity.validate());
			view.set(name, value);
		}
		// an empty set is no value
		view.set("extras", new TreeSet<String>());
		assertFalse(activity.validate());
	}
}
