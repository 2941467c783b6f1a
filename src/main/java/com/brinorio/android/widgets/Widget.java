/*
 * Base for form widgets that pair a ViewItem with an Android view and a WidgetEnvironment, whose
 * activity and scope they use. create maps each item class to its widget implementation and hands
 * unmatched items to PluginManager. construct then builds the view and any child widgets.
 * Afterwards refresh sets visibility from the item's hidden state in the scope, and validate
 * checks required and schema rules against the bound value. The lifecycle and activity-result
 * hooks do nothing by default, for subclasses to override.
 */
package com.brinorio.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.data.ValidationError;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.ui.BarcodeItem;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ChecklistItem;
import com.brinorio.rhino.ui.ColumnGroup;
import com.brinorio.rhino.ui.DateItem;
import com.brinorio.rhino.ui.DateTimeItem;
import com.brinorio.rhino.ui.DisplayImageItem;
import com.brinorio.rhino.ui.GpsItem;
import com.brinorio.rhino.ui.HeadingItem;
import com.brinorio.rhino.ui.HtmlItem;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.rhino.ui.MenuItem;
import com.brinorio.rhino.ui.PictureItem;
import com.brinorio.rhino.ui.SignatureItem;
import com.brinorio.rhino.ui.SingleChoiceDropdownItem;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;
import com.brinorio.rhino.ui.TableItem;
import com.brinorio.rhino.ui.TextInputItem;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.rhino.ui.ViewPictureItem;
import com.brinorio.schema.Variable;
import com.journeyapps.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Widget<I extends ViewItem> {
	
	protected static final DevLog devLog = DevLog.getInstance();
	
	protected I item;
	protected View view;
	
	protected FragmentActivity activity;
	protected WidgetEnvironment environment;

	/**
	 * A null item fails at once with NullPointerException; a null environment also fails, on
	 * getActivity.
	 */
	protected Widget(WidgetEnvironment environment, I item) {
		if (item == null){
			throw new NullPointerException("item is null");
		}
		activity = environment.getActivity();
		this.item = item;
		this.environment = environment;
	}
	
	public I getItem(){
		return item;
	}
	
	public int getId(){
		// Example: cid 7 gives 70, or 71 for a ListDropdownImpl, so a ListDropdownImpl and another
		// widget with the same cid get different ids.
		int id = getItem().getCid() * 10;
		if (this instanceof ListDropdownImpl){
			id++;
		}
		return id;
	}
	
	public abstract void constructView(ViewGroup parent);
	
	@SuppressWarnings("unchecked")
	protected <T extends View> T inflateFormComponent(ViewGroup parent, int id) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// Passing false for attachToRoot returns the inflated view itself, and parent is used only
		// for its layout params.
		return (T)inflater.inflate(id, parent, false);

	}
	
	public void setView(View view){
		this.view = view;
	}
	
	public View getView(){
		return view;
		
	}
	
	public Context getContext(){
		// Returns the environment's current activity, not the activity field captured at
		// construction.
		return getActivity();
	}
	
	public FragmentActivity getActivity(){
		return environment.getActivity();
	}

	public void refresh(Evaluable scope) {
		// Hidden items are set to GONE, so they take no layout space; setVisibility needs setView
		// to have run first.
		boolean visible = !item.isHidden(scope);
		setVisibility(visible);
	} 
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){}
	
	/**
	 * The savedData bundle is dropped here; subclasses that need it override this overload.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Bundle savedData) {
		onActivityResult(requestCode, resultCode, data);
	}	
	
	public boolean hasValue(Evaluable scope){
		return false; //not an input widget
	}

	public void submitData(Evaluable scope){
		//don't do anything, sublclasses should override if they have data to read.
	}

	/**
	 * The first matching instanceof wins, and ColumnGroup is tested inside the ItemGroup branch,
	 * so column groups get ColumnGroupImpl and every other group gets LinearForm.
	 */
	public static Widget create(WidgetEnvironment environment, ViewItem item){
		Widget component;
		if (item instanceof InfoItem){
			component = new InfoImpl(environment, (InfoItem) item); 
		}else if (item instanceof ButtonItem){
			component = new ButtonImpl(environment, (ButtonItem) item);
		}else if (item instanceof HeadingItem){
			component = new HeadingImpl(environment, (HeadingItem) item);
		}else if (item instanceof TextInputItem){
			component = new TextInputImpl(environment, (TextInputItem) item);
		}else if (item instanceof SingleChoiceDropdownItem){
			component = new SelectBoxImpl(environment, (SingleChoiceDropdownItem) item);
		}else if (item instanceof SingleChoiceRadioItem){
			component = new RadioBoxImpl(environment, (SingleChoiceRadioItem) item);
		}else if (item instanceof ChecklistItem){
			component = new ChecklistImpl(environment, (ChecklistItem) item);
		}else if (item instanceof ListItem){
			ListItem listItem = (ListItem) item;
			switch (listItem.getListType()){
			// List types 2 and 3 build a static list; every other value, including unknown ones,
			// falls through to the dropdown.
			case 2:
			case 3:
				component = new ListStaticImpl(environment, listItem);
				break;
			default:
				component = new ListDropdownImpl(environment, listItem);
			}
		}else if (item instanceof BarcodeItem){
			component = new BarcodeImpl(environment, (BarcodeItem) item);
		}else if (item instanceof SignatureItem){
			component = new SignatureImpl(environment, (SignatureItem) item);
		}else if (item instanceof PictureItem){
			component = new PictureImpl(environment, (PictureItem) item);
		}else if (item instanceof ViewPictureItem){
			component = new ViewPictureImpl(environment, (ViewPictureItem) item);
		}else if (item instanceof HtmlItem){
			component = new HtmlImpl(environment, (HtmlItem) item);
		}else if (item instanceof MenuItem){
			component = new MenuImpl(environment, (MenuItem) item);
		}else if (item instanceof DateItem){
			component = new DateImpl(environment, (DateItem) item);
		}else if (item instanceof DateTimeItem){
			component = new DateTimeImpl(environment, (DateTimeItem) item);
		}else if (item instanceof TableItem){
			component = new TableImpl(environment, (TableItem) item);
		}else if (item instanceof GpsItem){
			component = new MapboxGpsImpl(environment, (GpsItem) item);
		}else if (item instanceof DisplayImageItem){
			component = new DisplayImageImpl(environment, (DisplayImageItem) item);
		}else if (item instanceof ItemGroup){
			ItemGroup group = (ItemGroup) item;
			if (item instanceof ColumnGroup){
				component = new ColumnGroupImpl(environment, (ColumnGroup) item);
			}else{
				component = new LinearForm(environment, group);
			}
		}else{		
			// Any item type not listed above is delegated to the plugin manager; construct allows
			// for create returning null.
			PluginManager manager = PluginManager.getInstance(environment.getActivity());
			component = manager.createWidget(environment, item);			
		}
		return component;
	}

	public static Widget construct(WidgetEnvironment environment, ViewGroup container, ViewItem item){
		// A null container gives a widget without a view, but a WidgetGroup still constructs its
		// children.
		Widget widget = create(environment, item);
		if (widget != null){
			if (container != null){
				widget.constructView(container);
			}
			if (widget instanceof WidgetGroup){
				((WidgetGroup)widget).constructChildren();
			}		
		}		
		return widget;
	}		
	
	protected boolean isWritable() {
		return Evaluator.isWritable(environment.getScope(), getBinding());
	}
	
	public int getRequiredValidationMessage(){
		return R.string.validation_required;
	}
	
	public List<ValidationFailure> validate(){
		Evaluable scope = environment.getScope();
		List<ValidationFailure> errors;
		I item = getItem();
		if (item.isHidden(scope)){
			errors = Collections.emptyList();
		}else if (item.isRequired() && !hasValue(scope)){
			// A visible required item with no value yields a single NOT_PRESENT failure and skips
			// the schema check.
			errors = Arrays.asList(new ValidationFailure(this, new ValidationError(ValidationError.ValidationType.NOT_PRESENT)));
		}else if (isEditable() && getBinding() != null){
			String path = getBinding();
			Object value = scope.evaluate(path);
			// Schema validation runs only for editable items with a binding, and the variable is
			// looked up by the bound path in the scope's type.
			Variable variable = Evaluator.getVariable(scope.getType(), path);
			List<ValidationError> exceptions = variable.validate(value);
			errors = new ArrayList<ValidationFailure>();
			for (ValidationError err : exceptions){
				errors.add(new ValidationFailure(this, err));
			}
		}else{
			errors = Collections.emptyList();
		}
		// onValidation is called on every path, including empty results; the lists from the
		// hidden, required and fall-through paths are fixed-size, so callers must not add to them.
		onValidation(errors);
		return errors;		
	}
	
	public void onValidation(List<ValidationFailure> errors){}
	
	public final boolean isEditable(){
		return getItem().isEditable();
	}
	
	public final String getBinding(){
		return getItem().getBinding();
	}
	
	public void onPause() {

	}

	public void onStop() {

	}

	public void onResume() {

	}	
			
	/**
	 * Get the scope object.
	 * 
	 * @return scope
	 */
	protected Evaluable getScope() {
		return environment.getScope();
	}

	public void setVisibility(boolean visible) {
		getView().setVisibility(visible ? View.VISIBLE : View.GONE);
	}		
}
