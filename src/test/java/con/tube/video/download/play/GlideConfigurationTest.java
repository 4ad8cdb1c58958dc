/*
 * Checks that GlideConfiguration.applyOptions sets the builder's decode format to PREFER_ARGB_8888
 * by reading the builder's field right after the call.
 */
package con.tube.video.download.play;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;

public class GlideConfigurationTest {
	@Test
	public void setsArgb8888OnTheBuilder() {
		GlideBuilder builder = new GlideBuilder();
		new GlideConfiguration().applyOptions(builder);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
	}
}
