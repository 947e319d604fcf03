/*
 * A RecyclerView that unhooks its adapter whenever it is detached from the window, built through
 * the same three constructors as its parent.
 */
package com.mivorio.dev710560.app880775;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Drop the adapter once this view leaves the window.
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the views currently shown.
		swapAdapter(null, true);
	}
}
