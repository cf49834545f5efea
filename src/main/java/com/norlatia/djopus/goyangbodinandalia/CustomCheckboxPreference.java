/*
 * Checkbox preference whose title view is switched to multiple lines after each bind, so long
 * titles wrap instead of being cut to one line; the four constructors only pass through to
 * CheckBoxPreference.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title is not limited to a single line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		TextView myTitle = (TextView)holder.findViewById(android.R.id.title);

		// The null check keeps binding working for a layout that has no view with the standard
		// title id.
		if (myTitle != null) {
			myTitle.setSingleLine(false);
		}
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
