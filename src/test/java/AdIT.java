/*
 * Drives the ad features through the emulated phone, in name order and sharing one app started in
 * "text" mode. The tests cover the text ad that stands between the splash and the main menu, the
 * banner inside the result view, the parsing of answer headers, frame decoding, image ads served
 * in two kinds, and a click through. Private decoding methods are reached by reflection. Test f
 * relies on the animated ad view that test e leaves current.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.Phone;

/** The ad view before the main menu, the banner in a design, and the ad image frames. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdIT {
	private static final String GAME = "app.ads.GameMidlet";

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("text");
	}

	/**
	 * The frame decoder is built with a null banner, and its private decode must return 0. When
	 * any other code comes back, assertEquals throws an AssertionError, which is how test d tells
	 * that data was refused.
	 */
	private static Object frames(byte[] data) throws Exception {
		Constructor<?> make = Phone.type("app.ads.ResultTitleScreen").getDeclaredConstructor(Phone.type("app.ads.AdBanner"));
		make.setAccessible(true);
		Object frames = make.newInstance((Object) null);
		Method decode = frames.getClass().getDeclaredMethod("decode", InputStream.class);
		decode.setAccessible(true);
		assertEquals(0, decode.invoke(frames, new ByteArrayInputStream(data)));
		return frames;
	}

	private static Object frame(Object frames, String method, int i) throws Exception {
		Method m = frames.getClass().getDeclaredMethod(method, int.class);
		m.setAccessible(true);
		return m.invoke(frames, i);
	}

	private static Object count(Object frames) throws Exception {
		Method m = frames.getClass().getDeclaredMethod("frameCount");
		m.setAccessible(true);
		return m.invoke(frames);
	}

	/**
	 * Going to the main view first lands on the ad view, so the current view must be an AdBanner.
	 */
	private static Object adView() throws Exception {
		Phone.go(Phone.viewOf("main"));
		Object ad = Phone.currentView();
		assertEquals("AdBanner", ad.getClass().getSimpleName());
		return ad;
	}

	@Test
	public void a_textAdWaitsThenContinuesToTheMainMenu() throws Exception {
		Object ad = adView();
		assertEquals("Tony's Pizza - the best in town, ask for the family menu!", Phone.field(ad, "textAdContent"));
		// The right label counts down while the ad waits, and SOFT2 is pressed during the wait to
		// show it is ignored.
		Phone.waitFor(() -> "Wait [ 3 ]".equals(Phone.call(GAME, "getRightLabel")));
		Phone.waitFor(() -> "Wait [ 1 ]".equals(Phone.call(GAME, "getRightLabel")));
		Phone.key(Phone.SOFT2); // no way on while it waits
		assertSame(ad, Phone.currentView());
		Phone.waitFor(() -> "Continue".equals(Phone.call(GAME, "getRightLabel")));
		Phone.key(Phone.SOFT2);
		assertEquals("DesignPanel", Phone.currentView().getClass().getSimpleName());
		assertEquals(Phone.viewOf("main"), Phone.view());
	}

	@Test
	public void b_bannerShowsTheTextAdInPlace() throws Exception {
		Phone.go(Phone.viewOf("result"));
		Object[] items = (Object[]) Phone.field(Phone.currentView(), "items");
		Object banner = items[items.length - 1];
		Object text = Phone.field(banner, "textAdView");
		assertNotNull(text);
		// The embedded text ad is placed at the top offset given by the sz-ad-y property.
		assertEquals(Integer.parseInt(Phone.prop("sz-ad-y")), Phone.field(text, "top"));
		Object line = ((Object[]) Phone.field(text, "items"))[0];
		assertEquals(Phone.field(banner, "textAdContent"), ((String[]) Phone.field(line, "lines"))[0]);

		// a timed text ad in an area below the top draws its box in the middle of the area
		Object timed = Phone.type("app.ads.AdBanner").newInstance();
		Phone.invoke(timed, "setBounds", 0, 400, 360, 200);
		Phone.invoke(timed, "start", 0, 0, null, true);
		int[] pixel = new int[1];
		// A banner of height 200 placed at y 400 is sampled at y 500, the middle of that area,
		// where the box color is expected.
		Phone.paint(timed).getRGB(pixel, 0, 1, 44, 500, 1, 1); // left of the text, in the box
		assertEquals(Phone.field(timed, "boxColor"), pixel[0] & 0xFFFFFF);
	}

	@Test
	public void c_answerHeadersSetOnlyAdSettings() throws Exception {
		// Only the ad.* lines are stored. The value is split at the first colon and trimmed, lines
		// with no colon or with nothing on them are ignored, and the call returns "ad.text".
		Object first = Phone.call("app.ads.AdBanner", "parseHeaders", "\n x.y: 1\nad.text: Hi: there\nno colon\n\nad.url:  http://u/ \n");
		assertEquals("ad.text", first);
		assertEquals("Hi: there", Phone.prop("ad.text"));
		assertEquals("http://u/", Phone.prop("ad.url"));
		assertNull(Phone.prop("x.y"));
	}

	@Test
	public void d_gifFramesAndDelaysAreDecodedAndOtherDataIsNotAGif() throws Exception {
		byte[] frameData = { 0x21, (byte) 0xF9, 4, 0, 20, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0 };
		byte[] gif = new byte[13 + 6 + frameData.length * 2 + 1];
		byte[] head = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255 };
		System.arraycopy(head, 0, gif, 0, head.length);
		System.arraycopy(frameData, 0, gif, head.length, frameData.length);
		// The second copy of the frame block differs only at this index, and the test expects a
		// different delay for it.
		frameData[4] = 50;
		System.arraycopy(frameData, 0, gif, head.length + frameData.length, frameData.length);
		gif[gif.length - 1] = 0x3B;
		Object frames = frames(gif);
		assertEquals(2, count(frames));
		assertEquals(200, frame(frames, "delayAt", 0));
		assertEquals(500, frame(frames, "delayAt", 1));
		assertEquals(1, ((Image) frame(frames, "frameAt", 1)).getWidth());
		try {
			// Data that is not a GIF must make decode return something other than 0. That makes
			// frames() throw the caught AssertionError, while fail() is reached only if the data
			// was accepted.
			frames(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 0, 0 });
			fail("a PNG decoded as a GIF");
		} catch (AssertionError notAGif) {
		}
	}

	@Test
	public void e_imageAdsShowTheStillImageOrStepThroughTheFrames() throws Exception {
		// With the server restarted to serve a still image, the ad holds adImage and no frames.
		Phone.restartServer(0, "--kind", "png");
		Object ad = adView();
		Phone.waitFor(() -> Phone.field(ad, "adImage") != null && !(Boolean) Phone.field(ad, "imageLoading"));
		assertNull(Phone.field(ad, "frames"));
		assertEquals(300, ((Image) Phone.field(ad, "adImage")).getWidth());

		Phone.go(Phone.viewOf("main")); // leaving the ad view leads to the main menu
		Phone.restartServer(0, "--kind", "gif");
		Object animated = adView();
		Phone.waitFor(() -> (Boolean) Phone.field(animated, "framesReady"));
		Object frames = Phone.field(animated, "frames");
		assertEquals(3, count(frames));
		assertEquals(500, frame(frames, "delayAt", 0));
		// The animation advances by itself, and the image shown is the very frame object that
		// frameAt returns.
		Phone.waitFor(() -> (Integer) Phone.field(animated, "frameIndex") == 1);
		assertSame(frame(frames, "frameAt", 1), Phone.field(animated, "adImage"));
		Phone.waitFor(() -> (Integer) Phone.field(animated, "frameIndex") == 2);
	}

	@Test
	public void f_fireOnTheAdOpensItsUrlAndEndsTheApp() throws Exception {
		Phone.output();
		// Test f starts from the animated ad view that test e leaves showing. FIRE must end the
		// app and print the click request.
		Phone.key(Phone.FIRE);
		Phone.waitFor(Phone::ended);
		assertTrue(Phone.output().contains("handle the following URL: http://127.0.0.1:8701/click?uid=LIx"));
	}
}
