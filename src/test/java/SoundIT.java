/*
 * Checks, by polling the app's sound player fields path and playing, that the menu and result
 * views play their tracks and settings stays silent. It also checks that a pause stops music until
 * a key press, and that sound off keeps it silent across views.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.Phone;

/** The music of the views follows the views, the pause and the sound setting. */
public class SoundIT {
	private static final String PLAYER = "app.game.core.sound.SoundPlayer";

	/**
	 * Phone.waitFor retries every 100 ms for up to 150 tries, so the switch to the new track may
	 * lag behind the view change.
	 */
	private static void plays(String music) throws Exception {
		Phone.waitFor(() -> music.equals(Phone.get(PLAYER, "path")) && (Boolean) Phone.get(PLAYER, "playing"));
	}

	private static void silent() throws Exception {
		Phone.waitFor(() -> !(Boolean) Phone.get(PLAYER, "playing"));
	}

	@Test
	public void musicFollowsTheViewsThePauseAndTheSoundSetting() throws Exception {
		Phone.start("text");
		Phone.toMain();
		plays("/menu.wav");
		Phone.go(Phone.viewOf("result"));
		plays("/result.wav");
		Phone.go(Phone.viewOf("settings"));
		silent();
		Phone.go(Phone.viewOf("result-all")); // no banner here: a banner keeps the app from pausing
		plays("/result.wav");

		MIDletBridge.getMIDletAccess().pauseApp();
		silent();
		Phone.key(Phone.FIRE);
		plays("/result.wav");

		Phone.setProp("sys.sound", "off");
		silent();
		Phone.go(Phone.viewOf("result"));
		// Gives a music start caused by the view switch time to happen before checking that
		// nothing plays.
		Thread.sleep(500);
		assertFalse((Boolean) Phone.get(PLAYER, "playing"));
		Phone.setProp("sys.sound", "on");
		plays("/result.wav");
		assertTrue(Phone.output().contains("SOUND play /result.wav (loop)"));
	}
}
