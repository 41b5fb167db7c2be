/*
 * A Button that shows a title with an image above it and tells a Slideable its index when clicked.
 * The constructor stores the fields and then styles the button, and select and unselect swap the
 * top image between the normal and selected drawables. Buttons compare by index, highest first;
 * equality needs both index and uid to match, while the hash uses index alone.
 */
package com.ixvirio.curator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SliderButton extends Button implements Comparable<SliderButton> {
	private static final String TAG = "SliderButton";

	public final int index;
	public final int uid;
	public final String title;
	public final int width;
	public final String shortDescription;
	public final String longDescription;
	public final String operationalMode;
	public Drawable image;
	private final Drawable selectedImage;
	public final Boolean offloadToWifiMode;
	private final Slideable slideable;
	private final Context _context;
	
	/**
	 * Subtracting this index from the other's puts the higher index first: this index 5 against 2
	 * gives -3, so 5 sorts before 2.
	 */
	@Override
	public int compareTo(SliderButton arg0) {
		return(arg0.index - this.index);
	}
	
	@Override
	public int hashCode() {
		return index;
	}
	
	@Override
	public boolean equals(Object o) {

		if (!(o instanceof SliderButton)) {
			return(false);
		}
		SliderButton sb = (SliderButton) o;
		if (sb.index == this.index && sb.uid == this.uid) {
			return(true);
		}
		return(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}
	public SliderButton(Context context, Slideable slideable, int index, int uid, int width, String title, String shortDescription, String longDescription, String mode, Drawable image, Drawable selectedImage, boolean offloadToWifiMode) {
		super(context);
		this._context = context;
		this.index = index;
		this.uid = uid;
		this.title = title;
		this.width = width;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		this.operationalMode = mode;
		this.image = image;
		this.selectedImage = selectedImage;
		this.offloadToWifiMode = offloadToWifiMode;
		this.slideable = slideable;
		// createSliderButton later sets the padding to 0, 5, 0, 5, replacing this value.
		this.setCompoundDrawablePadding(10);
		this.setPadding(1, 1, 1, 1);
		createSliderButton();
	}
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// title == null means the superclass constructor is calling before the fields are set; ignore it
		if (title == null) {
			return;
		}
		// A null title passed to the constructor stays null, so in that case no image is ever set
		// on the button.
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}
	
	@SuppressLint("NewApi")
	private void createSliderButton() {
		this.setWillNotCacheDrawing(false);
		
		// set the other properties
		this.setText(this.title == null ? "Text was null" : this.title);
		this.setLayoutParams(new ViewGroup.LayoutParams(this.width, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setBackgroundColor(_context.getResources().getColor(R.color.slider_background));
        // Alpha 100 out of 255 makes the slider background color partly transparent; this uses the
        // drawable that setBackgroundColor just installed.
        this.getBackground().setAlpha(100);
        this.setTextSize(14);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // then we have selectable text, so let's turn that off.
            this.setTextIsSelectable(false);
        }
		  
		this.setTextColor(Color.parseColor("#ffffff"));
		this.setContentDescription(this.title);
		this.setMinimumHeight(32);
		this.setMinimumWidth(32);
		this.setPadding(0, 5, 0, 5);
		this.setTypeface(Typeface.DEFAULT_BOLD);
		this.setCompoundDrawablesWithIntrinsicBounds(null, this.image, null, null);
	    // Clicks report this button's index with fromUpdate set to true.
	    this.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	slideable.setSliderPosition(getMyIndex(), true);
	        }
	    });
	}
	private int getMyIndex() {
		return(this.index);
	}
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	public void select() {
		this.select(true);
	}
	
	public void unselect() {
		this.select(false);
	}
	
	/**
	 * Both height getters read the drawables directly, so selectedImage and image must be
	 * non-null.
	 */
	public int getSelectedIntrinsicHeight() {
		return(this.selectedImage.getIntrinsicHeight());
	}

	public int getUnselectedIntrinsicHeight() {
		return(this.image.getIntrinsicHeight());
	}

	/**
	 * Goes through the override above, so it has no effect on a button created with a null title.
	 */
	public void select(boolean selected) {
		if (selected) {
			this.setCompoundDrawablesWithIntrinsicBounds(null, this.selectedImage, null, null);
		} else {
			this.setCompoundDrawablesWithIntrinsicBounds(null, this.image, null, null);
		}
		return;
	}
}
