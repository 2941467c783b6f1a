/*
 * Builds the signing screen in code: a Pad view above Clear and Done buttons. Pad appends touch
 * points to its SerializablePath and draws it through a PathDrawable; the path is saved in the
 * instance state, so a recreated activity resumes the same drawing. While a path is empty its size
 * follows the pad's size, so the SVG records the area it was signed on.
 */
package com.brinorio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A pad to sign on. Done returns the drawing as SVG under "com.brinorio.result.svg" (no extra
 * when the pad is empty, which clears the signature); Clear empties the pad.
 */
public class SignatureActivity extends Activity {
	private static final String STATE_PATH = "path";

	private Pad pad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("com.brinorio.extra.title"));
		pad = new Pad(this);
		// The pad has no width yet, so a restored empty path gets its size later in onSizeChanged;
		// a non-empty one keeps its saved size.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PATH)) {
			pad.setPath((SerializablePath) savedInstanceState.getSerializable(STATE_PATH));
		}

		Button clear = new Button(this);
		clear.setText("Clear");
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The pad is laid out by now, so setPath gives the new empty path the current pad
				// size.
				pad.setPath(new SerializablePath());
			}
		});
		Button done = new Button(this);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				if (!pad.path.isEmpty()) {
					result.putExtra("com.brinorio.result.svg", pad.path.toSvg());
				}
				setResult(RESULT_OK, result);
				finish();
			}
		});

		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(clear, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_PATH, pad.path);
	}

	static class Pad extends View {
		/**
		 * Read directly by the activity for saving and for the Done result.
		 */
		SerializablePath path = new SerializablePath();
		private PathDrawable drawable = new PathDrawable();

		Pad(Context context) {
			super(context);
			setBackgroundColor(0xFFFFFFFF);
			drawable.setPath(path);
		}

		void setPath(SerializablePath path) {
			this.path = path;
			drawable.setPath(path);
			// While the view has no width yet, the size is left to onSizeChanged.
			if (getWidth() > 0 && path.isEmpty()) {
				path.setSize(getWidth(), getHeight());
			}
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (path.isEmpty()) {
				path.setSize(w, h);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Batched points in between come first, so a fast stroke keeps its shape instead
				// of joining only the latest positions.
				for (int i = 0; i < event.getHistorySize(); i++) {
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				path.lineTo(event.getX(), event.getY());
				break;
			// Other actions, such as lifting the finger, add nothing to the path.
			default:
				return true;
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Bounds follow the view on every draw, so a resize needs no separate update.
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.draw(canvas);
		}
	}
}
