package com.mivorio.dev710560.app880775;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override 
	public final void a(f_2 builder) {
		// Prefers the 32-bit-per-pixel ARGB_8888 format when decoding images.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
