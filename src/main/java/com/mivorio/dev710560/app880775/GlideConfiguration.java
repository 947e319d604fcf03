/*
 * Glide module that sets the decode format to prefer ARGB_8888 and registers no extra components.
 */
package com.mivorio.dev710560.app880775;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override 
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Prefers full 32-bit color over smaller formats.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
