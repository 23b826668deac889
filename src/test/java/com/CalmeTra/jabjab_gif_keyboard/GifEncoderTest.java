/*
 * Encodes three 200 × 150 frames and decodes them with the JDK's ImageIO GIF reader, so a decoder
 * independent of GifEncoder checks the frame count, the colours, the per-frame delay and the loop
 * extension.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

	@Test
	public void framesReadBackWithTheirColoursLoopAndDelay() throws Exception {
		Bitmap red = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		// A flat frame falls into one bucket, so its palette entry equals the colour exactly:
		// rgb(200, 30, 40) reads back as 0xffc81e28.
		red.eraseColor(Color.rgb(200, 30, 40));
		Bitmap green = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.rgb(20, 180, 90));
		// noise of 16 colours fills the LZW table past 12 bits, so the encoder must clear it
		int[] noise = new int[200 * 150];
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++)
			noise[i] = Color.rgb(random.nextInt(16) * 16, 0, 255);
		Bitmap mixed = Bitmap.createBitmap(noise, 200, 150, Bitmap.Config.ARGB_8888);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GifEncoder encoder = new GifEncoder();
		encoder.setRepeat(0);
		encoder.setFrameRate((float)(8));
		// Quality 2 samples every other pixel, and the exact match below needs all 16 colours to
		// be among the sampled pixels.
		encoder.setQuality(2);
		encoder.start(bos);
		encoder.addFrame(red);
		encoder.addFrame(green);
		encoder.addFrame(mixed);
		encoder.finish();

		ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bos.toByteArray())));
		// Passing true makes the reader scan the whole stream, so a malformed later frame fails
		// here.
		assertEquals(3, reader.getNumImages(true));
		assertEquals(0xffc81e28, reader.read(0).getRGB(100, 75));
		assertEquals(0xff14b45a, reader.read(1).getRGB(0, 149));
		int[] decoded = reader.read(2).getRGB(0, 0, 200, 150, null, 0, 200);
		for (int i = 0; i < noise.length; i++)
			assertEquals(noise[i], decoded[i]);

		Node metadata = reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
		Element control = (Element) ((Element) metadata).getElementsByTagName("GraphicControlExtension").item(0);
		// 100 / 8 = 12.5 hundredths of a second, which rounds to 13.
		assertEquals("13", control.getAttribute("delayTime"));
		// The loop extension comes before the first image, so the reader reports it in frame 0's
		// metadata.
		Element loop = (Element) ((Element) metadata).getElementsByTagName("ApplicationExtension").item(0);
		assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
		byte[] loopData = (byte[]) ((javax.imageio.metadata.IIOMetadataNode) loop).getUserObject();
		// Sub-block id 1, then loop count 0 as a little-endian short, meaning loop forever.
		assertTrue(loopData[0] == 1 && loopData[1] == 0 && loopData[2] == 0);
	}
}
