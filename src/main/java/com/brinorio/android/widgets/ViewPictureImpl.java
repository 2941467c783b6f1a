/*
 * Shows a picture whose UUID is read from the item's binding, handing that id to a PicturePreview
 * on every refresh.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.PicturePreview;
import com.brinorio.rhino.ui.ViewPictureItem;

public class ViewPictureImpl extends LabeledWidget<ViewPictureItem> {
	public ViewPictureImpl(WidgetEnvironment environment, ViewPictureItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		View view = inflateFormComponent(parent, R.layout.form_view_picture);
		setView(view);

		
	}
	
	@Override
	public void refresh(Evaluable scope){
		super.refresh(scope);
		// getView is cast to PicturePreview, so the root of the inflated layout must be one.
		UUID id = (UUID) scope.evaluate(getItem().getBinding());
		((PicturePreview)getView()).setPictureId(id);
	}
	
	@Override
	public void onStop(){
		// Passing null releases the picture while the screen is stopped; onResume refreshes from
		// the scope to restore it.
		super.onStop();
		((PicturePreview)getView()).setPictureId(null);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		refresh(environment.getScope());
	}
}
