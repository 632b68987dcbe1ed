/*
 * A TextView that keeps all of its text underlined. After each text change, and again when it is
 * attached to a window, the text is rewrapped in a SpannableString with one UnderlineSpan covering
 * its full length. The watcher is detached while the text is rewritten.
 */
package com.prirevio.flitsers.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlineTextView extends TextView
{

	private TextWatcher mTextWatcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void afterTextChanged(Editable s)
		{
			setTextSilently(s);
		}
	};

	public UnderlineTextView(Context context)
	{
		super(context);
		construct();
	}

	public UnderlineTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		construct();
	}

	public UnderlineTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		construct();
	}

	@Override protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Text set during the superclass constructor arrives before construct adds the watcher, so
		// it is underlined here.
		setTextSilently(getText());
	}

	private void construct()
	{
		addTextChangedListener(mTextWatcher);
	}

	private void setTextSilently(CharSequence text)
	{
		// Without removing the watcher, setText below would fire afterTextChanged, which calls
		// this method again without end.
		removeTextChangedListener(mTextWatcher);
		SpannableString newText = new SpannableString(text);
		// The span runs from 0 to the length; for empty text it is zero-length.
		newText.setSpan(new UnderlineSpan(), 0, newText.length(), 0);
		setText(newText);
		addTextChangedListener(mTextWatcher);
	}

}
