/*
 * Checks how AspectRatioImageView measures itself, and how Glide is set up. measure() builds the
 * view from an attribute set and places it inside a FrameLayout whose id matches the view's
 * parentId attribute. It gives the view a 200 by 100 bitmap and measures it against an exact 300
 * by 300 spec; the tests then read the measured size. The Glide test reaches the private
 * getDecodeFormat through reflection.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The small views: AspectRatioImageView's measuring and the Glide module the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * bound is the ancestor's width and height; match goes to aspectMatch and ratio to both the
	 * width and height ratio attributes.
	 */
	private static AspectRatioImageView measure(Activity activity, String match, String ratio, int bound) {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.contentAdLayout);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(bound, bound));
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, match)
				.addAttribute(R.attr.parentId, "@id/contentAdLayout")
				.addAttribute(R.attr.widthRatio, ratio)
				.addAttribute(R.attr.heightRatio, ratio).build());
		ancestor.addView(view);
		// A 2:1 drawable, so in the expected sizes the height is half the width.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void aspectRatioImageViewTakesItsDrawablesRatioWithinItsAncestor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A ratio of 1.0 on a 400 ancestor doesn't limit the 300 spec: 300 wide and 300 / 2 = 150
		// high.
		AspectRatioImageView both = measure(activity, "width|height", "1.0", 400);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		// Half of a 160 px ancestor bounds the width to 80.
		AspectRatioImageView bounded = measure(activity, "width|height", "0.5", 160);
		assertEquals(80, bounded.getMeasuredWidth());
		assertEquals(40, bounded.getMeasuredHeight());
		// Matching on height only: 300 high, and 300 * 2 = 600 wide from the 2:1 drawable, which
		// goes past the spec.
		AspectRatioImageView height = measure(activity, "height", "1.0", 400);
		assertEquals(600, height.getMeasuredWidth());
		assertEquals(300, height.getMeasuredHeight());
	}

	@Test
	public void anAncestorIdThatNoAncestorHasLeavesTheViewUnbounded() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = measure(activity, "width|height", "0.5", 160);
		FrameLayout parent = (FrameLayout) view.getParent();
		// With the id cleared, no ancestor carries contentAdLayout, so the bound of 80 from the
		// earlier case no longer applies.
		parent.setId(View.NO_ID);
		// Attaches the ancestor to the activity's window before measuring again.
		activity.setContentView(parent);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void glideAppliesTheModuleTheManifestNames() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is private, which is why it is reached through reflection.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
	}
}
