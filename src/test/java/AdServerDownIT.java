/*
 * Stopping ad server 0 makes the app end once it tries to show the ad view.
 */
import org.junit.Test;

import app.Phone;

public class AdServerDownIT {
	@Test
	public void theAppEndsWhenTheAdViewCannotLoad() throws Exception {
		Phone.start("text");
		Phone.stopServer(0);
		Phone.go(Phone.viewOf("main"));
		Phone.waitFor(Phone::ended);
	}
}
