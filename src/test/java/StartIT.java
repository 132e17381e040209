/*
 * Starts the app and checks the entry MIDlet class, that the language view comes first, and the
 * uid prefix and version properties.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.Phone;

public class StartIT {
	@Test
	public void startsThroughMIDletEntryToTheLanguageView() throws Exception {
		Phone.start("text");
		assertEquals("MIDletEntry", MIDletBridge.getCurrentMIDlet().getClass().getName());
		assertEquals(Phone.viewOf("lang"), Phone.view());
		assertTrue(Phone.prop("sys.uid").startsWith("LIx"));
		assertEquals("1.0.0", Phone.prop("sys.version"));
	}
}
