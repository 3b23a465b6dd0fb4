/*
 * Checks that the Glide singleton built from the Robolectric application ends up decoding
 * ARGB_8888. Glide offers no getter for its decode format, so the test reads the "decodeFormat"
 * field by reflection.
 */
package com.dalnetor.jheneaiko;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Glide glide = Glide.get(context);

		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		// setAccessible lets the read succeed whatever access modifier the field has.
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
	}
}
