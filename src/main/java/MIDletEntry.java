/*
 * Application MIDlet that customises GameMidlet through properties. initSystemProps computes
 * layout sizes, restores and advances a daily result counter kept in a record store, and picks the
 * start view. activateView fills the result.* properties before a result view opens, taking the
 * number from the score, the typed inputs or the daily counter, and sends entry to the main view
 * through the ad view first. onPropertyChanged turns score delta properties into result.score
 * changes, and createViewByName maps view class names to this program's widgets.
 */
import app.ads.AdBanner;
import app.ads.AdWidget;
import app.ads.GameMidlet;
import app.engine.ui.ads.TextInputWidget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

public class MIDletEntry extends GameMidlet {

	private static String getProp(String id) { return GameMidlet.getPropertyOrDefault(id,""); }
	private static void setProp(String id, String val) { GameMidlet.setProperty(id,val,true); }
	private static void setPropQuietly(String id, String val) { GameMidlet.setProperty(id,val,false); }
	private static int getPropInt(String id) { return GameMidlet.getIntProperty(id,0); }

	// View to show once the ad view has been passed
	private int pendingView = noValue;
	/**
	 * Previous key code, kept so the two-key sequence '*' then '#' can be detected.
	 */
	private int lastKeyCode;
	protected final void handleKey(boolean pressed, int keyCode) {
		// On the daily result view, '*' then '#' advances result.today and wraps past result.items
		// (default 100) to 1, so 100 becomes 1; the new value is then persisted.
		if (getCurrentViewId() == getPropInt("view.result-today") && lastKeyCode == '*' && keyCode == '#') {
			int curr = getPropInt("result.today");
			int max = GameMidlet.getIntProperty("result.items",100);
			curr++;
			if (curr > max) 
				curr = 1;
			setProp("result.today",""+curr);
			saveToday();
		}
		lastKeyCode = keyCode;
		super.handleKey(pressed, keyCode);
	}

	protected final void onPropertyChanged(String id, String newVal) {
		// Writing result.score-plus or result.score-min acts as a command: the value is parsed,
		// with unparsable text counting as 0, and added to or subtracted from result.score. For
		// example, score 3 with score-min 5 gives -2.
		if (id.compareTo("result.score-plus") == 0) {
			int i = 0;
			try {
				i = Integer.parseInt(newVal);
			} catch (Exception ex) { }
			setProp("result.score",""+(i+getPropInt("result.score")));
		}
		if (id.compareTo("result.score-min") == 0) {
			int i = 0;
			try {
				i = Integer.parseInt(newVal);
			} catch (Exception ex) { }
			setProp("result.score",""+(getPropInt("result.score")-i));
		}
		if (id.compareTo("sys.sound") == 0) {
			if (newVal.compareTo("on") == 0)
				setPropQuietly("sound.item-select","1");
			else
				setPropQuietly("sound.item-select","2");
		}
		super.onPropertyChanged(id, newVal);
		// Runs after super, so the framework handles the language change first; the value is then
		// stored again and the system properties are saved.
		if (id.compareTo("sys.lang") == 0) {
			setPropQuietly("sys.lang",newVal);
			saveSystemProps();
		}
	}
		
	/**
	 * Writes two ints, result.today then the _save.day stamp, to the store named today_ plus the
	 * app id; failures are ignored.
	 */
	private static void saveToday() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		try {
			stream.writeInt(GameMidlet.getIntProperty("result.today",1));
			stream.writeInt(getPropInt("_save.day"));	
			GameMidlet.createRecordStore("today_"+GameMidlet.appId,bytes.toByteArray());
		} catch (Exception ex) {
		}
	}
	
	private static void loadToday() {
		// Reads record 1 in the same order saveToday writes it. With no record both values start
		// at 0, so the day check in initSystemProps moves today to 1.
		byte[] saved = GameMidlet.readRecord("today_"+GameMidlet.appId,1);
		if (saved == null) {
			setPropQuietly("result.today", ""+0);
			setPropQuietly("_save.day", ""+0);
			return;
		}
		ByteArrayInputStream bytes = new ByteArrayInputStream(saved);
		DataInputStream stream = new DataInputStream(bytes);
		try {
			setPropQuietly("result.today", ""+stream.readInt());
			setPropQuietly("_save.day", ""+stream.readInt());
		} catch (Exception ex) {
		}
	}
	
	private static int resultIndex = 1;

	/**
	 * The resource path is built from group, number and language: group love, number 3 and
	 * language en give /love_result3_en.prop, and an empty group gives /result3_en.prop.
	 */
	public static void saveResultNumber(int rnd) {
		setProp("result.number",""+rnd);
		String group = getPropertyOrDefault("result.group","");
		if (group.length() > 0)
			group += "_";
		String rstResource = "/"+group+"result"+rnd+"_"+getProperty("sys.lang")+".prop";
		loadPropFile(rstResource);
	}

	/**
	 * Blanks the result fields so no value from an earlier result survives when the next resource
	 * omits a key.
	 */
	public static void clearResult() {
		setProp("result.title","");
		setProp("result.text","");
		setProp("result.text-long","");
		setProp("result.img","");
		setProp("result.header",getProperty("str.main"));
		setProp("prop.a","");
		setProp("prop.b","");
	}
	
	private static String pickRandomProp(String file, long seed) {
		int max,rnd;
		String out = "";
		String resfile = getProp("props."+file.toLowerCase()+".file");
		setProp("prop."+file.toLowerCase()+".items","0");
		if (resfile.length() > 0)
			loadPropFile(resfile);
		max = getPropInt("prop."+file.toLowerCase()+".items");
		if (max > 0) {
			java.util.Random random = new java.util.Random();
			random.setSeed(seed);
			// nextInt() % max lies between -(max-1) and max-1, and taking the absolute value and
			// adding 1 gives 1..max. For example, -7 % 5 = -2, which becomes 2 and then 3.
			rnd = random.nextInt() % max;
			if (rnd < 0)
				rnd = -rnd;			
			rnd++;
			if (rnd == 0)
				rnd = 1;
			if (rnd > max)
				rnd = max;
			out = getProperty("prop."+file.toLowerCase()+"."+rnd);
		}
		return out;
	}
	
	protected final void activateView(int id, int anim) {
		int rnd = 0,count;
		
		if (id == getPropInt("view.result")) {
			clearResult();

			String group = getPropertyOrDefault("result.group","");
			if (group.length() > 0)
				group += ".";

			// A set score is clamped to 1..count: score 7 with 5 results gives 5, and score 0
			// gives 1.
			int res = GameMidlet.getIntProperty("result.score",-1);
			String score = getProp("result.score");
			System.out.println("SCORE: "+score);
			if (score.length() > 0) {
				// Use score to show result
				count = GameMidlet.getIntProperty(group+"result.items",1);
				if (res > count)
					res = count;
				if (res <= 0)
					res = 1;
				rnd = res;
				resultIndex = rnd;
				System.out.println("RESULT: "+rnd);

			} 
			else {		

				// Seed the result from the entered text
				String txt = getPropertyOrDefault("input.1","-");
				// All input.N values are joined, with missing ones as "-", so the same entries
				// always produce the same seed and the same result.
				for (int i2 = 2; i2 <= GameMidlet.getIntProperty("input.items",1); i2++)
					txt += getPropertyOrDefault("input."+i2,"-");

				long lseed = 0;
				txt=txt.toLowerCase();
				// The seed adds each lowercased character times its index, so the first character
				// adds nothing; "ab" gives 98*1 = 98.
				for (int i2 = 0; i2 < txt.length(); i2++) {
					lseed = lseed + (txt.charAt(i2) * i2);
				}

				count = GameMidlet.getIntProperty(group+"result.items",1);
		
				java.util.Random random = new java.util.Random();
				random.setSeed(lseed);
				rnd = random.nextInt() % count;
				if (rnd < 0)
					rnd = -rnd;
				rnd++;
				if (rnd==0)
					rnd = 1;
				if (rnd > count)
					rnd = count;
				resultIndex = rnd;
				
				// Generate random props
				String valA = pickRandomProp("a",random.nextLong());
				setProp("prop.a",valA);		
				String valB = pickRandomProp("b",random.nextLong());
				setProp("prop.b",valB);		

			}

			saveResultNumber(rnd);
		}	
		else
			if (id == getPropInt("view.result-today")) {
				rnd = GameMidlet.getIntProperty("result.today",1);
				resultIndex = rnd;
				clearResult();
				saveResultNumber(rnd);
		}
		else
			if (id == getPropInt("view.result-all")) {
				resultIndex = 1;
			} else
				if (id == getPropInt("view.main")) {
					// Leaving for the main view drops the score and group, so the next result view
					// falls back to text-based selection.
					setProp("result.score","");
					setProp("result.group","");		
				}
		// Entry to the main view goes through the ad view. The first request stores main in
		// pendingView and activates view.ad instead. The next activation, whatever its id, is
		// replaced by the stored view, and if no ad is ready a switch to exitViewId is also
		// queued.
		if (pendingView != noValue) {
			id = pendingView;
			pendingView = noValue;
			if (!AdBanner.isAdReady()) {
				queueViewSwitch(exitViewId);
			}
		} else {
			pendingView = noValue;
			if (id == getPropInt("view.main"))
				pendingView = id;
			if (pendingView != noValue)
				id = getPropInt("view.ad");
		}
		super.activateView(id, anim);
	}

	public final AdWidget createViewByName(String className) {
		if (className.compareTo("app.calc") == 0)
			return new CountdownScreen();
		if (className.compareTo("app.result-title") == 0)
			return new ResultTitleScreen();
		if (className.compareTo("pharo.ex.textinput") == 0)
			return new TextInputWidget();
		if (className.compareTo("pharo.ex.ad") == 0)
			return new AdBanner();
		else
			return super.createViewByName(className);
	}

	public final void initSystemProps() {
		super.initSystemProps();
		
		loadPropFile("/channel.prop");
		
		// Views size
		int i,w,h;
		Image sampleImg;
		w = screenWidth;
		h = viewHeight;
		// szw-N and szh-N hold N percent of the width and view height; width 240 gives szw-30 =
		// 72.
		for (i = 10; i <= 100; i += 10)
			setPropQuietly("szw-"+i,""+(w*i/100));
		for (i = 10; i <= 100; i += 10)
			setPropQuietly("szh-"+i,""+(h*i/100));
		// The header image height sets the body top, and the body is inset 4 pixels per side, so
		// width 240 gives sz-body-w 232.
		sampleImg = loadImage("/top_header.png",true);
		
		setPropQuietly("sz-header-w",""+sampleImg.getWidth());
		setPropQuietly("sz-header-h",""+sampleImg.getHeight());
		setPropQuietly("sz-body-x","4");
		setPropQuietly("sz-body-w",""+(screenWidth-(getPropInt("sz-body-x") << 1)));
		setPropQuietly("sz-body-y",""+(sampleImg.getHeight()+1));
		setPropQuietly("sz-body-h",""+(viewHeight-getPropInt("sz-body-y")-1));
		
		setPropQuietly("sz-menu-y",""+(sampleImg.getHeight()+getSpacing()));
		// The menu image is centred, and its height also sizes the ad strip at the bottom.
		sampleImg = loadImage("/menu_bg.png",true);
		setPropQuietly("sz-menu-x",""+((screenWidth/2)-(sampleImg.getWidth()/2)));
		setPropQuietly("sz-menu-w",""+(sampleImg.getWidth()));
		setPropQuietly("sz-menu-h",""+(1+sampleImg.getHeight()));
		setPropQuietly("sz-menubottom",""+(getPropInt("sz-menu-h")-2));
		setPropQuietly("sz-menufull-h",""+(viewHeight-getPropInt("sz-menu-y")-getSpacing()));
		
		setPropQuietly("sz-ad-y",""+(viewHeight-sampleImg.getHeight()));
		setPropQuietly("sz-ad-h",""+(sampleImg.getHeight()));
		
		sampleImg = getCachedImage("/top_header.png");
		
		// The area below the header is split in half: topbody takes the upper half and lowmenu the
		// lower.
		setPropQuietly("sz-lowmenu-y",""+(sampleImg.getHeight()+(viewHeight-sampleImg.getHeight())/2+getSpacing()));
		setPropQuietly("sz-lowmenufull-h",""+(viewHeight-getPropInt("sz-lowmenu-y")-getSpacing()));

		setPropQuietly("sz-topbody-y",""+(sampleImg.getHeight()+1));
		setPropQuietly("sz-topbody-h",""+(((viewHeight-sampleImg.getHeight())/2)-2));
		setPropQuietly("sz-topbody-div",""+(sampleImg.getHeight()+(viewHeight-sampleImg.getHeight())/2));
		
		// The picture is 64 pixels, or 48 on screens at most 142 high, or the width of
		// result_template.png if it exists. It sets a square image under the header, the title
		// beside it and the text below.
		int imgSize = 64;
		if (screenHeight <= 142)
			imgSize = 48;
		String tryRes = "/result_template.png";
		Image templateImg = loadImage(tryRes,false);
		if (templateImg != null)
			imgSize = templateImg.getWidth();
		
		setProp("info.title.x",""+(imgSize));
		setProp("info.title.y",""+sampleImg.getHeight());
		setProp("info.title.w",""+(screenWidth-imgSize));
		setProp("info.title.h",""+imgSize);

		setProp("info.text.x",""+(0));
		setProp("info.text.y",""+(sampleImg.getHeight()+imgSize));
		setProp("info.text.w",""+(screenWidth));
		setProp("info.text.h",""+(viewHeight-getPropInt("info.text.y")));

		setProp("info.img.x",""+(0));
		setProp("info.img.y",""+(sampleImg.getHeight()));
		setProp("info.img.w",""+(imgSize));
		setProp("info.img.h",""+(imgSize));

		setProp("info.header.x",""+(0));
		setProp("info.header.y",""+(0));
		setProp("info.header.w",""+(screenWidth));
		setProp("info.header.h",""+(sampleImg.getHeight()));
		
		loadToday();
		int max = GameMidlet.getIntProperty("result.items",1);
		int today = getPropInt("result.today");
		int lastSaveDay = getPropInt("_save.day");		
		Calendar now = Calendar.getInstance();
		// This integer changes every calendar day. A mismatch with the saved stamp advances today,
		// wrapping past result.items to 1, and saves both values.
		int day = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
		if (lastSaveDay != day) {
			today++;
			if (today > max) today = 1;
			setProp("result.today",""+today);
			setProp("_save.day",""+day);
			saveToday();
		}
		
		// A first run with select-lang "true" replaces the splash or online start with the
		// language view.
		if (getPropertyOrDefault("splash","-").compareTo("true") == 0) {
			setPendingView(getPropInt("view.splash"));
			setProp("view.start",getProperty("view.splash"));
		} else {
			setPendingView(getPropInt("view.online"));
			setProp("view.start",getProperty("view.online"));
		}
		if (isFirstRun() && getPropertyOrDefault("select-lang","-").compareTo("true") == 0)
			setPendingView(getPropInt("view.lang"));
		setProp("adson","true");
		setProp("view.after-splash",getProperty("view.online"));
	}
	
}
