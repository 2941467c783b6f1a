/*
 * Lets the user capture a signature in a separate activity, keeps it as an SVG file in the
 * attachment cache, and binds a newly created UUID for it into the form scope. A tap starts
 * SignatureActivity. onActivityResult then takes the returned SVG, draws it, writes it to the
 * cache, sets the binding, queues the file for upload and runs the item's onCapture function.
 * refresh works the other way: it reads the bound UUID, looks up its cached file and redraws the
 * preview only when that file differs from signatureFile.
 */
package com.brinorio.android.widgets;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.PathDrawable;
import com.brinorio.android.R;
import com.brinorio.android.SignatureActivity;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.SignatureItem;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class SignatureImpl extends InputWidget<SignatureItem> {
	private static final Logger log = Logger.get("SignatureImpl");

	private ImageView preview;
	private View signatureButton;
	private TextView	labelView;	

	private AndroidAttachmentCache cache = new AndroidAttachmentCache(activity);
	/**
	 * The SVG file currently drawn in the preview; refresh compares against it so that an
	 * unchanged signature is not read again.
	 */
	private File signatureFile;
	public SignatureImpl(WidgetEnvironment environment, SignatureItem item) { 
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_signature));
	}

	public void setView(View view) {
		signatureButton = view.findViewById(R.id.form_signature_button);
		preview = (ImageView)view.findViewById(R.id.form_signature_preview);
		// One listener serves both the button and the preview, so tapping either opens the capture
		// screen, titled with the item's label as evaluated in the current scope.
		final View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), SignatureActivity.class);
				String title = getItem().getLabel(environment.getScope());
				intent.putExtra("com.brinorio.extra.title", title);
				environment.startActivity(SignatureImpl.this, intent, null);
			}				
		};
		
		signatureButton.setOnClickListener(listener);
		preview.setOnClickListener(listener);	
		labelView = (TextView)view.findViewById(R.id.form_signature_label);
		addValidatable((ValidationLinearLayout)signatureButton);
		super.setView(view);
	}
	
	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		
		labelView.setText(getSignatureLabel());
		signatureButton.setEnabled(isWritable());
		preview.setEnabled(isWritable());
		
		// Stays null when nothing is bound or the cache lookup throws, and then updateSignature
		// clears the preview.
		File signatureToRefresh = null;
		
		UUID currentSignatureUUID = getSignatureId();
		if (currentSignatureUUID != null){
			try{
				signatureToRefresh = cache.getCachedAttachment(currentSignatureUUID, "svg");
			}catch (IOException e) { }
		}
		try{
			// When getCachedAttachment returns a file equal to signatureFile, nothing is read
			// again; any other file is loaded, and no file at all clears the preview.
			if (signatureFile == null || !signatureFile.equals(signatureToRefresh)){
				updateSignature(signatureToRefresh);
			}
		}catch (Exception e) {
			// Any failure to read or draw the SVG leaves the preview blank instead of propagating
			// out of refresh.
			log.error("Failed to load signature", e);
			updateSignature((String)null);
		}
	}
	
	private UUID getSignatureId(){
		return (UUID) environment.getScope().evaluate(getItem().getBinding());
	}
	
	private void updateSignature(File signature) throws IOException{
		signatureFile = signature;
		if (signature == null){
			updateSignature((String)null);
		}else{
			String svg = FileUtils.readFileToString(signature, "UTF-8");
			updateSignature(svg);
		}
	}
	
	private void updateSignature(String svg){
		if (svg != null){
			PathDrawable drawable = new PathDrawable();
			drawable.loadSvg(svg);
			preview.setImageDrawable(drawable);
		}else{
			preview.setImageDrawable(null);
		}		
	}
	
	@Override
	public boolean update(Evaluable scope) throws ScriptError {
		super.update(scope);
		return true;
	}
	
	@Override
	public boolean hasValue(Evaluable scope) {
		return scope.evaluate(getItem().getBinding()) != null;
	}
	
	@Override
	public int getRequiredValidationMessage(){
		return R.string.validation_signature_required;
	}
	
	private String getSignatureLabel(){
		return LabeledWidget.getLabel(getItem(), environment.getScope(), getContext().getString(R.string.sign));
	}
	
	@Override
	public void submitData(Evaluable scope) {
		//nothing to do, signatures are uploaded as attachments.
	}
	
	private void setSignatureId(UUID id) throws ScriptError{
		environment.getScope().evaluate(getItem().getBinding(), id);
		updateAndValidate();
	}
	
	private void cacheAndSubmit(String svg){
		try {
			UUID attachmentId = UUID.create();
			File file = cache.getCachedAttachment(attachmentId, "svg");
			FileUtils.writeStringToFile(file, svg, "UTF-8");
			cache.cleanCache();
			// The id must be bound before submitSignature, which reads it back from the scope to
			// find the file to upload; signatureFile is set last so the next refresh treats this
			// file as already shown.
			setSignatureId(attachmentId);
			submitSignature();
			signatureFile = file;		
		} catch (Exception e) {
			// A failure in writing, binding or uploading is shown to the user as a toast, and
			// signatureFile keeps its old value.
			devLog.error("Signature cache failed", e);
			environment.toastValidation("Unable to save signature");
		}
	}
	
	private void submitSignature() throws IOException {
		String path = getItem().getBinding();
		UUID id = (UUID) environment.getScope().evaluate(path);
		if (id != null){
			File attachment = cache.getCachedAttachment(id, "svg");
			submitSignature(attachment, id);
		}
	}
	
	private void submitSignature(File attachment, UUID id) throws IOException{
		// Nothing is queued when the cached file does not exist; otherwise uploadData is called
		// right after enqueuing.
		if (attachment.exists()){
			AttachmentQueue queue = new AttachmentQueue(activity);
			queue.enqueueAttachment(id, attachment, "svg");
			Env.getSyncInterface(activity).uploadData();
		}
	}
	
	private void setSignature(String svg){
		if (svg != null){
			updateSignature(svg);
			cacheAndSubmit(svg);
		}else{
			updateSignature((String)null);
			signatureFile = null;
			try{
				setSignatureId(null);
			}catch (Exception e) { 
				devLog.error("Failed to clear signature", e);
			}
		}
	}
	
	private void notifyListeners(){
		String onCapture = getItem().getOnCapture();		
		if (onCapture != null){
			UUID id = getSignatureId();
			// The handler receives the bound id as a string, or null when nothing is bound.
			environment.queueAction(new FunctionCall(onCapture, id == null ? null : id.toString()));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled result, or one with no data, leaves the current signature untouched; a
		// result with no svg extra clears it.
		if (resultCode != Activity.RESULT_OK || data == null){
			return;
		}
		String svg = data.getStringExtra("com.brinorio.result.svg");
		setSignature(svg);
		notifyListeners();
	}
}
