/*
 * Exercises the name input view and the result derived from the names. It types two names through
 * the phone's text entry and checks that OK stores a name and Cancel keeps the old one. The canvas
 * must come back without a pause. It then checks that the same names always give the same result,
 * that an empty name counts the same as "-", and that the result number stays between 1 and 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import app.Phone;

/** The name test: the text input, the countdown and the result seeded by the names. */
public class NameTestIT {
	private static String[] result() throws Exception {
		return new String[] { Phone.prop("result.number"), Phone.prop("prop.a"), Phone.prop("prop.b") };
	}

	/**
	 * The names are written straight into the properties, skipping the text entry, and then the
	 * result view is entered again.
	 */
	private static String[] resultOf(String name1, String name2) throws Exception {
		Phone.setProp("input.1", name1);
		Phone.setProp("input.2", name2);
		Phone.go(Phone.viewOf("result"));
		return result();
	}

	@Test
	public void namesTypedInGiveTheSameResultEachTime() throws Exception {
		Phone.start("text");
		Phone.go(Phone.viewOf("input"));
		Phone.key(Phone.FIRE);
		// The second argument chooses OK (true) or Cancel (false) in the text entry.
		Phone.type("Vito", true);
		Phone.tap(100, 200); // the second field
		Phone.type("Carla", true);
		assertTrue(Phone.onCanvas());
		// The text entry hid the canvas, but pausing was suppressed, so the app must not be
		// paused.
		assertFalse((Boolean) Phone.call("app.ads.GameMidlet", "isPaused"));
		assertEquals(Phone.viewOf("input"), Phone.view());
		assertEquals("Vito", Phone.prop("input.1"));
		assertEquals("Carla", Phone.prop("input.2"));
		Phone.tap(100, 130);
		Phone.type("Tommy", false); // Cancel keeps the name
		assertEquals("Vito", Phone.prop("input.1"));

		Phone.key(Phone.SOFT1);
		assertEquals(Phone.viewOf("calc"), Phone.view());
		// The calc view moves on to the result by itself, so the test waits for it.
		Phone.waitFor(() -> Phone.view() == Phone.viewOf("result"));
		String[] first = result();
		assertTrue(Phone.prop("prop.a").startsWith("a "));
		assertTrue(Phone.prop("prop.b").startsWith("in "));
		assertTrue(Phone.prop("result.title").length() > 0);
		assertArrayEquals(first, resultOf("Vito", "Carla"));

		// an empty field counts as "-"
		assertArrayEquals(resultOf("-", "Carla"), resultOf("", "Carla"));
		String[] names = { "Al", "Bugsy", "Lucky", "Meyer", "Frank", "Dutch" };
		for (String name : names) {
			int number = Integer.parseInt(resultOf(name, "Vito")[0]);
			assertTrue(number >= 1 && number <= 3);
		}
	}
}
