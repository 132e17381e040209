import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.Phone;

/** The update view downloading the news into the record store, and the design bound to it. */
public class UpdateIT {
	private static final String PANEL = "app.resources.DesignPanel";

	/**
	 * The text of the last item of the current design, the details of the hovered news item.
	 */
	private static String detailText() throws Exception {
		Object[] items = (Object[]) Phone.field(Phone.currentView(), "items");
		return ((String[]) Phone.field(items[items.length - 1], "lines"))[0];
	}

	private static void showsTheNews() throws Exception {
		Phone.go(Phone.viewOf("data"));
		assertNotNull(Phone.call("app.ads.GameMidlet", "loadImage", "logo", false));
		assertEquals("New boss in Little Italy", Phone.call(PANEL, "getString", "dat:news/item.title#1,2"));
		assertEquals(Phone.prop("url.content") + "photo3.png", Phone.call(PANEL, "getString", "dat:news/item.img#1,3"));
		// A binding past the end of the data yields "".
		assertEquals("", Phone.call(PANEL, "getString", "dat:news/item.title#2,1"));
		assertTrue(detailText().startsWith("Three crates"));
		Phone.key(Phone.DOWN); // the hovered item moves the bookmark, the details follow
		// The sel bookmark now holds 2.
		assertEquals(2, Phone.call(PANEL, "getInt", "sel", -1));
		assertTrue(detailText().startsWith("The family"));
	}

	/** Runs the update view; what it reported once it moved on to the main menu (the ad view first). */
	private static String update() throws Exception {
		// Drains earlier output so the first "UPDATE" line found belongs to this run.
		Phone.output();
		Phone.go(Phone.viewOf("online"));
		Phone.waitFor(() -> "Continue".equals(Phone.call("app.ads.GameMidlet", "getRightLabel")));
		Phone.key(Phone.SOFT2);
		String output = Phone.output();
		return output.substring(output.indexOf("UPDATE")).split("\\R")[0];
	}

	@Test
	public void downloadsTheNewsAndShowsThemAgainFromTheCache() throws Exception {
		Phone.start("text");
		assertEquals("UPDATE DONE", update());
		// The alias news is registered once the download reaches 100.
		assertNotNull(Phone.call("app.resources.DataRegistry", "find", "news"));
		showsTheNews();

		// a list bound to the news applies the globals of its item's design when an item is selected
		Object list = ((Object[]) Phone.field(Phone.design("<view><data alias=\"news\"/><design><item class=\"list\""
				+ " select-mode=\"auto\" data-binding=\"dat:news/item#1,n\" data-iterate=\"n\"><list-item><design/><select>"
				+ "<global name=\"news.picked\" value=\"yes\"/></select></list-item><list-item display=\"hover\"><design/>"
				+ "</list-item></item></design></view>"), "items"))[0];
		Phone.invoke(list, "onKeyPressed", 0, Canvas.DOWN);
		assertEquals("yes", Phone.prop("news.picked"));

		// server down: the update fails, a new start reads the news back from the record store
		Phone.stopServer(1);
		Phone.restart();
		// With server 1 down the update fails with -3 and nothing is registered, yet the news
		// still show from the record store.
		assertEquals("UPDATE FAILED: -3", update());
		assertNull(Phone.call("app.resources.DataRegistry", "find", "news"));
		showsTheNews();

		// a document that is not XML is an error
		Path broken = Files.createTempDirectory("content");
		Files.write(broken.resolve("news.xml"), "<news><item></news>".getBytes());
		Phone.restartServer(1, "--dir", broken.toString());
		// The broken document fails the update too; the reported code is 404.
		assertEquals("UPDATE FAILED: 404", update());

		// a set of files keeps as many as its max; a prop file among them is read past its blank lines
		Path files = Files.createTempDirectory("files");
		Files.write(files.resolve("files.xml"), ("<files><item name=\"/more.prop\" src=\"@@url.content@@more.prop\"/>"
				+ "<item name=\"one\" type=\"img\" src=\"@@url.content@@logo.png\"/>"
				+ "<item name=\"two\" type=\"img\" src=\"@@url.content@@logo.png\"/></files>").getBytes());
		Files.write(files.resolve("more.prop"), "more.a: 1\n\nmore.b: 2\n".getBytes());
		Files.copy(Paths.get("stubs/content/logo.png"), files.resolve("logo.png"));
		Phone.restartServer(1, "--dir", files.toString());
		Phone.output();
		// Started directly, with no view switch after it, so only the output tells when it is
		// done.
		Phone.invoke(Phone.type("app.resources.UpdateView").newInstance(), "start", 0, 0, Phone.xml("<view><data alias=\"files\""
				+ " src=\"@@url.content@@files.xml\" cache=\"true\"><item type=\"fileset\" root=\"files\" max=\"2\"/></data></view>"), true);
		// Polls the output until an UPDATE line appears, collecting the text of each poll.
		StringBuilder output = new StringBuilder();
		Phone.waitFor(() -> output.append(Phone.output()).indexOf("UPDATE") >= 0);
		assertTrue(output.toString().contains("UPDATE DONE"));
		// The prop file is stored under its name, and more.b lies after a blank line.
		Phone.call("app.ads.GameMidlet", "loadPropFile", "/more.prop");
		assertEquals("2", Phone.prop("more.b"));
		assertNotNull(Phone.call("app.ads.GameMidlet", "loadImage", "one", false));
		// max 2 keeps the first two items, so "two" is not stored.
		assertNull(Phone.call("app.ads.GameMidlet", "loadImage", "two", false));
	}
}
