/*
 * Drives Phone through start-up: it releases the right soft key at the first prompt, checks the
 * five bytes saved under record "A", then awaits later states to see the splash image replaced and
 * every image loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	@Test
	public void soundPromptStoresTheChoiceThenSplashesAndLoadingLeadToTheMainMenu()
	{
		Phone.start();
		assertEquals(19, Phone.state());
		Phone.release(Phone.RIGHT_SOFT);
		assertArrayEquals(new byte[] { 0, 25, 0, 50, 1 }, Phone.record("A"));

		Phone.await(2, 5000);
		Image logo = (Image)Phone.get("splashImage");
		assertNotNull(logo);
		Phone.await(16, 5000);
		// assertNotSame compares references only, so this proves a different Image object now sits
		// in splashImage.
		assertNotSame(logo, Phone.get("splashImage"));
		Phone.await(3, 15000);
		assertTrue(((Boolean)Phone.get("imagesLoaded")).booleanValue());
		Image[] images = (Image[])Phone.get("images");
		// An empty images array would pass this loop unchecked.
		for (int i = 0; i < images.length; i++)
			assertNotNull(images[i]);
		assertEquals(8, Phone.integer("loadIndex"));
	}
}
