/*
 * A preference row with a custom layout that adds text on the right. The text is shown in the
 * bundled Lobster font when set and hidden when not. It comes from the rightText XML attribute and
 * can be replaced by setText, which calls notifyChanged so the row is bound again.
 */
package com.eh.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.eh.howeather.R;

public class TextPreferenceScreen extends Preference{

	private CharSequence txt = null;
	private Typeface typeface;

	public TextPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.text_preference);
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lobster 1.4.ttf");
		// Read parameters from attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextPreference, defStyle, 0);
		txt = ta.getText(R.styleable.TextPreference_rightText);
		ta.recycle();

	}

	public TextPreferenceScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView right_txt = (TextView) view.findViewById(R.id.right_txt);
		// If the layout has no right_txt view, the extra text is silently skipped.
		if (right_txt != null) {
			if (txt != null) {
				right_txt.setText(txt);
				right_txt.setTypeface(typeface);
				right_txt.setVisibility(View.VISIBLE);
			} else {
				right_txt.setVisibility(View.GONE);
			}
		}
	}

	public void setText(String txt) {
		// Counts as a change only when the new text is non-null and differs from the old one, so
		// passing null never clears a text that is already set.
		final boolean changed = ((this.txt == null && txt != null) || ((txt != null) && !txt.equals(this.txt)));
		if (changed) {
			this.txt = txt;
			notifyChanged();
		}
	}
}
