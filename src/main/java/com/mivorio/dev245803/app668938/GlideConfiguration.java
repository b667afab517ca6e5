package com.mivorio.dev245803.app668938;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Prefer full 32-bit ARGB_8888 when decoding images.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
