package com.mivorio.dev710560.app880775;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	//ImageView that can size itself to the aspect ratio of its drawable,
	//optionally limited by the size of an ancestor view with a given id.
	
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMatch is a bit set: 0x01 turns on width matching and 0x02 turns on height
		// matching, so a value of 3 turns on both.
		matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01;
		matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02;
		// -1 means no ancestor limit, and onMeasure then skips the ancestor search.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int measuredWidth;
		final int measuredHeight;
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		final int deltaWidth = getPaddingLeft() + getPaddingRight();
		final int deltaHeight = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - deltaWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - deltaHeight;
		double size;
		
		//If parentId has been specified, and either the width or the height ratios
		//are NOT 1, then try to lookup parent view with matching id, and set the
		//maxWidth and/or maxHeight accordingly.
		if ((-1 != parentId) && ((1.0 != widthRatio) || (1.0 != heightRatio)))
		{
			for (View parent = (getParent() instanceof View) ? (View)getParent() : null; null != parent; parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null)
			{
				if (parent.getId() == parentId)
				{
					// Now calculate allowed dimensions, taking the layout
					// dimensions from the parent View.
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					
					if (null != layoutParams)
					{
						// An explicit pixel size in the layout params is preferred. MATCH_PARENT
						// and WRAP_CONTENT are not above 0, so the ancestor's last measured size
						// is used for them. For example, 400 px wide, a ratio of 0.5 and 20 px
						// padding give a limit of 180.
						size = (layoutParams.width > 0) ? layoutParams.width: parent.getMeasuredWidth();
						size *= widthRatio;
						size -= deltaWidth;
						// The ancestor limit can only shrink the bound, and a result of 0 or less
						// is ignored.
						if ((size > 0.0) && (maxWidth > size))
							maxWidth = size;
						
						size = (layoutParams.height > 0) ? layoutParams.height: parent.getMeasuredHeight();
						size *= heightRatio;
						size -= deltaHeight;
						if ((size > 0.0) && (maxHeight > size))
							maxHeight = size;
					}
					// Only the nearest ancestor with the id counts.
					break;
				}
			}
		}
		
		final Drawable drawable = getDrawable();
		
		if (null != drawable)
		{
			if (matchWidth && matchHeight)
			{
				//Perform immediate return after modifying the measured width
				//and measured height in the code block below.
				//If the view has matchedWidth and matchedHeight set, then set
				//the dimensions so that the image is scaled uniformly in both
				//dimensions.

				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
			
				// Without an intrinsic size there is no ratio, so default measuring is used.
				if ((drawableWidth <= 0.0) || (drawableHeight <= 0.0))
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				// This is the one scale factor that fits both bounds. A 200x100 drawable in
				// 300x300 gets min(1.5, 3) = 1.5, which gives 300x150 plus padding.
				final double ratioWidth = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
				
				drawableWidth *= ratioWidth;
				drawableHeight *= ratioWidth;
				//Round off
				drawableWidth += 0.5;
				drawableHeight += 0.5;

				measuredWidth = ((int)drawableWidth) + deltaWidth;
				measuredHeight = ((int)drawableHeight) + deltaHeight;
				super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				return;
			}
			else if (matchWidth)
			{
				double h = drawable.getIntrinsicHeight();
				double w = drawable.getIntrinsicWidth();

				if (w > 0.0)
				{
					// Height follows width as intrinsicH * maxWidth / intrinsicW, for example 100
					// * 300 / 200 = 150. The width spec is passed on unchanged.
					h *= maxWidth;
					h /= w;
					//Round off
					h += 0.5;
					measuredHeight = ((int)h) + deltaHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (matchHeight)
			{
				double h = drawable.getIntrinsicHeight();
				double w = drawable.getIntrinsicWidth();

				// A zero or negative intrinsic height falls through to default measuring.
				if (h > 0)
				{
					w *= maxHeight;
					w /= h;
					//Round off
					w += 0.5;
					measuredWidth = ((int)w) + deltaWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
