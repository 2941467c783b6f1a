package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget holding the widgets of its group's items, and passing refresh, submit, validation and
 * the lifecycle on to them.
 */
public abstract class WidgetGroup<I extends ItemGroup> extends Widget<I> {
	protected List<Widget> children = new ArrayList<Widget>();

	protected WidgetGroup(WidgetEnvironment environment, I item) {
		super(environment, item);
	}

	/**
	 * The layout the next child goes into; null when this group has no view.
	 */
	protected ViewGroup getChildContainer() {
		return (ViewGroup) getView();
	}

	/**
	 * Items without a widget are skipped.
	 */
	public void constructChildren() {
		for (ViewItem childItem : getItem().getChildren()) {
			ViewGroup container = getChildContainer();
			Widget child = Widget.construct(environment, container, childItem);
			if (child != null) {
				children.add(child);
				if (container != null) {
					container.addView(child.getView());
				}
			}
		}
	}

	/**
	 * Finds a widget anywhere below this group by its item's cid; null if none.
	 */
	public Widget getChild(int cid) {
		for (Widget child : children) {
			if (child.getItem().getCid() == cid) {
				return child;
			}
			if (child instanceof WidgetGroup) {
				Widget found = ((WidgetGroup) child).getChild(cid);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		for (Widget child : children) {
			child.refresh(scope);
		}
	}

	@Override
	public void submitData(Evaluable scope) {
		for (Widget child : children) {
			child.submitData(scope);
		}
	}

	/**
	 * A hidden group's children are not validated.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ValidationFailure> validate() {
		List<ValidationFailure> errors = new ArrayList<ValidationFailure>();
		if (!getItem().isHidden(getScope())) {
			for (Widget child : children) {
				errors.addAll(child.validate());
			}
		}
		return errors;
	}

	@Override
	public void onPause() {
		for (Widget child : children) {
			child.onPause();
		}
	}

	@Override
	public void onStop() {
		for (Widget child : children) {
			child.onStop();
		}
	}

	@Override
	public void onResume() {
		for (Widget child : children) {
			child.onResume();
		}
	}
}
