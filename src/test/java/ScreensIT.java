/*
 * Walks the screens in a fixed name order, and each test starts where the one before left the app.
 * A first run chooses German, so later labels are German until test g switches to English. The
 * tests also check the saved records: the system record holds the uid, language and sound as UTF
 * strings, and the today record holds an int. Both h_ tests sort designs before pause.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.Phone;

/** The screens of views.xml, in the order a user meets them on a first run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensIT {
	private static final String GAME = "app.ads.GameMidlet";

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("text");
	}

	private static byte[] record(String store) throws Exception {
		return (byte[]) Phone.call(GAME, "readRecord", store, 1);
	}

	@Test
	public void a_firstRunAsksTheLanguageAndKeepsIt() throws Exception {
		assertEquals(Phone.viewOf("lang"), Phone.view());
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		// DOWN then FIRE on the language list picks the second entry, German.
		assertEquals("de", Phone.prop("sys.lang"));
		assertEquals("Zurück", Phone.prop("sys.str.back"));
		assertEquals(Phone.viewOf("splash"), Phone.view());
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("ovi_Gangster_syspharo")));
		assertEquals(Phone.prop("sys.uid"), saved.readUTF());
		assertEquals("de", saved.readUTF());
		// the next start comes up in German at the splash, without asking
		Phone.restart();
		assertEquals(Phone.viewOf("splash"), Phone.view());
		assertEquals("Zurück", Phone.prop("sys.str.back"));
	}

	@Test
	public void b_splashContinuesThroughUpdateAndAdToTheMainMenu() throws Exception {
		Phone.key(Phone.SOFT1);
		// the ad view stands before the main menu: its Continue follows the wait
		Phone.waitFor(() -> "Weiter".equals(Phone.call(GAME, "getRightLabel")));
		Phone.key(Phone.SOFT2);
		assertEquals(Phone.viewOf("main"), Phone.view());
		assertEquals("Wählen", Phone.call(GAME, "getLeftLabel"));
	}

	@Test
	public void c_quizScoreSumPicksTheResult() throws Exception {
		Phone.key(Phone.FIRE);
		assertEquals(Phone.viewOf("quiz"), Phone.view());
		// The answers add up to a score of 0, which leads to result 1.
		Phone.key(Phone.FIRE); // yes: +1
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE); // sometimes: +0
		Phone.tap(284, 305); // a tap on the right arrow steps on to "sometimes"
		Phone.tap(284, 305); // ... and to "no"
		Phone.key(Phone.FIRE); // no: -1
		assertEquals("0", Phone.prop("result.score"));
		assertEquals(Phone.viewOf("result"), Phone.view());
		assertEquals("1", Phone.prop("result.number"));
		assertEquals("Al Capone", Phone.prop("result.title"));
		// The score follows from score-plus minus score-min: 3 - 1 = 2.
		Phone.setProp("result.score-plus", "3");
		Phone.setProp("result.score-min", "1");
		assertEquals("2", Phone.prop("result.score"));
	}

	@Test
	public void d_resultOfTheDayAdvancesOncePerDayAndByStarHash() throws Exception {
		Phone.go(Phone.viewOf("result-today"));
		assertEquals("1", Phone.prop("result.today"));
		assertEquals("Al Capone", Phone.prop("result.title"));
		// The star and hash keys step the result of the day, and the new index is saved as the
		// first int of the record.
		Phone.key('*');
		Phone.key('#');
		assertEquals("2", Phone.prop("result.today"));
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(record("today_ovi_Gangster"))).readInt());
		// a new day advances it, wrapping after the last
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(3);
		out.writeInt(0);
		// The test writes a record of 3 followed by 0. On restart this is treated as a new day,
		// and the result wraps from the last one, 3, back to 1.
		Phone.call(GAME, "createRecordStore", "today_ovi_Gangster", bytes.toByteArray());
		Phone.restart();
		assertEquals("1", Phone.prop("result.today"));
		// The saved day is today's date, written as year, month and day.
		assertEquals(String.format("%tY%<tm%<td", Calendar.getInstance()), Phone.prop("_save.day"));
		Phone.go(Phone.viewOf("result-today"));
		assertEquals("Al Capone", Phone.prop("result.title"));
	}

	@Test
	public void e_allResultsStepAndWrapByKeysAndTaps() throws Exception {
		Phone.go(Phone.viewOf("result-all"));
		assertEquals("1", Phone.prop("result.number"));
		// Stepping left from 1 wraps to 3, the last result.
		Phone.key(Phone.LEFT);
		assertEquals("3", Phone.prop("result.number"));
		assertEquals("Bugsy Siegel", Phone.prop("result.title"));
		Phone.key(Phone.RIGHT);
		assertEquals("1", Phone.prop("result.number"));
		// A tap on the right side steps forward and a tap on the left side steps back.
		Phone.tap(300, 300);
		assertEquals("2", Phone.prop("result.number"));
		Phone.tap(50, 300);
		assertEquals("1", Phone.prop("result.number"));
	}

	@Test
	public void f_groupEntryTakesResultsFromTheGroupFiles() throws Exception {
		Phone.toMain();
		// The group entry is the fifth item of the main menu.
		for (int i = 0; i < 4; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		assertEquals("love", Phone.prop("result.group"));
		assertEquals(Phone.viewOf("result-all"), Phone.view());
		assertEquals("Bonnie und Clyde", Phone.prop("result.title"));
		Phone.key(Phone.RIGHT);
		assertEquals("Mickey und Virginia", Phone.prop("result.title"));
		Phone.key(Phone.RIGHT);
		assertEquals("1", Phone.prop("result.number"));
	}

	@Test
	public void g_settingsSwitchSoundAndLanguage() throws Exception {
		Phone.go(Phone.viewOf("settings"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("off", Phone.prop("sys.sound"));
		assertEquals("2", Phone.prop("sound.item-select"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("off", Phone.prop("sys.vibration"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("en", Phone.prop("sys.lang"));
		assertEquals("Back", Phone.prop("sys.str.back"));
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("ovi_Gangster_syspharo")));
		// The uid comes first in the record and is skipped; then come the language and the sound
		// setting.
		saved.readUTF();
		assertEquals("en", saved.readUTF());
		assertEquals("off", saved.readUTF());
	}

	@Test
	public void h_designsLeaveOutWhatTheyCannotMakeAndKeepTheirListsAndTextsInBounds() throws Exception {
		// items of no class or of an unknown one and an animation with no frames are left out
		Object design = Phone.design("<view><design><item/><item class=\"no.such\"/><item class=\"anim\"/>"
				+ "<item class=\"rect\" color=\"255\"/></design></view>");
		// Only the rect item was made, so tick runs on it alone. The sampled pixel shows its color
		// 255.
		Phone.invoke(design, "tick");
		int[] pixel = new int[1];
		Phone.paint(design).getRGB(pixel, 0, 1, 10, 10, 1, 1);
		assertEquals(255, pixel[0] & 0xFFFFFF);

		// a list that is not selected from, holding just as many items as fit, stays put when stepped down
		Object list = Phone.design("<view><design><item class=\"list\" height=\"60\" item-height=\"30\">"
				+ "<list-item><design/></list-item><list-item><design/></list-item></item></design></view>");
		// Two 30-pixel items fill the 60-pixel list exactly, so stepping down with no selection
		// must not move or break painting.
		Phone.invoke(list, "onKeyPressed", 0, Canvas.DOWN);
		for (int i = 0; i < 20; i++) { // while it scrolls and after
			Phone.paint(list);
		}

		// a text scrolled by hand moves by its scroll-speed
		Object text = Phone.design("<view><design><item class=\"text\" height=\"20\" scroll-mode=\"manual\""
				+ " scroll-speed=\"3\">Big, loud and the boss of the town</item></design></view>");
		Phone.invoke(text, "onKeyPressed", 0, Canvas.DOWN);
		Phone.invoke(text, "tick");
		// One DOWN and one tick in manual scroll mode move the text by its scroll-speed of 3.
		assertEquals(3, Phone.field(((Object[]) Phone.field(text, "items"))[0], "scrollOffset"));
	}

	@Test
	public void h_pauseShowsThePauseScreenUntilFire() throws Exception {
		int view = Phone.view();
		MIDletBridge.getMIDletAccess().pauseApp();
		// The pause screen labels its left key "Continue", in English since test g.
		Phone.waitFor(() -> "Continue".equals(Phone.call(GAME, "getLeftLabel")));
		assertTrue((Boolean) Phone.call(GAME, "isPaused"));
		Phone.key(Phone.FIRE);
		assertFalse((Boolean) Phone.call(GAME, "isPaused"));
		// FIRE resumes on the same view with the usual left label.
		assertEquals(view, Phone.view());
		assertEquals("Select", Phone.call(GAME, "getLeftLabel"));
	}

	@Test
	public void i_exitEndsTheApp() throws Exception {
		Phone.toMain();
		// SOFT2 on the main menu exits.
		Phone.key(Phone.SOFT2);
		Phone.waitFor(Phone::ended);
	}
}
