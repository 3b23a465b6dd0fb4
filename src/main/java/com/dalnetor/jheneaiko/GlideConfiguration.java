package com.dalnetor.jheneaiko;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// set the default bitmap format to something that allows holding transparent images
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
