/*
 * An ImageView that shows one of four states (idle, busy, found, error), each as an image resolved
 * from the current theme's attributes. The constructor maps an integer XML attribute to a state.
 * setIndicatorState stores the state and swaps the image. Saved instance state puts the state and
 * the superclass state together in one Bundle, so a restore can reapply both. The busy state uses
 * an AnimationDrawable that is started on a posted Runnable.
 */
package com.prirevio.flitsers.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prirevio.flitsers.R;

import java.io.Serializable;

public class LocationIndicator extends ImageView
{
	public static enum IndicatorState
	{
		IDLE, BUSY, FOUND, ERROR
	}

	private IndicatorState indicatorState;

	public LocationIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LocationIndicator, 0, 0);
		// The default 0, and any value other than 1 to 3, falls through to IDLE; for example, 2
		// selects FOUND.
		int state = a.getInt(R.styleable.LocationIndicator_indicatorState, 0);

		if(state == 1)
		{
			setIndicatorState(IndicatorState.BUSY);
		}
		else if(state == 2)
		{
			setIndicatorState(IndicatorState.FOUND);
		}
		else if(state == 3)
		{
			setIndicatorState(IndicatorState.ERROR);
		}
		else
		{
			setIndicatorState(IndicatorState.IDLE);
		}

		a.recycle();
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Bundle b = new Bundle();
		b.putSerializable("indicatorState", indicatorState);
		// The superclass state is nested under its own key so onRestoreInstanceState can unwrap
		// it; both keys must match the strings read there.
		b.putParcelable("super.onSaveInstanceState()", super.onSaveInstanceState());
		return b;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		if(state instanceof Bundle)
		{
			Bundle b = (Bundle) state;

			Serializable indState = b.getSerializable("indicatorState");
			if(indState != null && indState instanceof IndicatorState)
				setIndicatorState((IndicatorState) indState);

			// The nested superclass state replaces the Bundle before it is passed up; a state that
			// is not a Bundle goes to the superclass unchanged.
			state = b.getParcelable("super.onSaveInstanceState()");
		}

		super.onRestoreInstanceState(state);
	}

	public IndicatorState getIndicatorState()
	{
		return indicatorState;
	}

	public void setIndicatorState(IndicatorState newState)
	{
		indicatorState = newState;
		// The image is updated on every assignment, so the stored state and the displayed image
		// stay in step.
		displayIndicatorState(newState);
	}

	private void displayIndicatorState(IndicatorState state)
	{

		if(state.equals(IndicatorState.BUSY))
		{
			final AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(getResourceIdFromAttr(R.attr.animPositionSearch));
			setImageDrawable(anim);
			// Starting the animation is posted to the view's message queue, so it runs after this
			// call returns rather than inside it.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					anim.start();
				}
			});
		}
		else if(state.equals(IndicatorState.FOUND))
		{
			setImageResource(getResourceIdFromAttr(R.attr.iconPositionAvailable));
		}
		else if(state.equals(IndicatorState.ERROR))
		{
			setImageResource(getResourceIdFromAttr(R.attr.iconPositionError));
		}
		else
		{
			setImageResource(getResourceIdFromAttr(R.attr.iconPositionEmpty));
		}

		invalidate();
	}

	private int getResourceIdFromAttr(int attr)
	{
		// Resolves a theme attribute to the resource id it references, giving 0 if the theme does
		// not set it.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] { attr });
		int rId = a.getResourceId(0, 0);
		a.recycle();
		return rId;
	}

}
