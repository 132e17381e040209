package app.game.core.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.ads.GameMidlet;

/**
 * Plays the music of the views through the phone's media API. /sound.prop
 * maps each sound file to its content type.
 */
public final class SoundPlayer {
	static String path = null;
	static boolean playing = false;
	private static Player player = null;

	/** Prepares the player of a sound file. */
	public static void load(String file) {
		if (player != null && file.equals(path)) {
			return;
		}
		close();
		path = file;
		try {
			player = Manager.createPlayer(GameMidlet.class.getResourceAsStream(file), GameMidlet.getProperty(file));
			player.prefetch();
		} catch (Exception ex) {
			System.out.println("SOUND ERROR (" + file + "): " + ex);
		}
	}

	public static void play(String file, boolean loop) {
		load(file);
		playing = true;
		System.out.println("SOUND play " + file + (loop ? " (loop)" : ""));
		try {
			if (player != null) {
				player.setLoopCount(loop ? -1 : 1);
				player.start();
			}
		} catch (Exception ex) {
			System.out.println("SOUND ERROR (" + file + "): " + ex);
		}
	}

	public static void stop() {
		if (playing) {
			System.out.println("SOUND stop " + path);
		}
		playing = false;
		try {
			player.stop();
		} catch (Exception ex) {
		}
	}

	private static void close() {
		stop();
		try {
			player.close();
		} catch (Exception ex) {
		}
		player = null;
	}
}
