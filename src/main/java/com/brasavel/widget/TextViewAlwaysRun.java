/*
 * A TextView that always reports itself focused, so focus-dependent behavior such as marquee
 * scrolling runs without real focus.
 */
package com.brasavel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewAlwaysRun extends TextView {

	public TextViewAlwaysRun(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public TextViewAlwaysRun(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TextViewAlwaysRun(Context context) {
		super(context);

	}

	@Override
	public boolean isFocused() {
		return true;
	}

}
