/*
 * Runs a deferred fetch: on failure or no ad it closes a timed banner toward rightView, on failure
 * it also restores stored-settings mode, and on success it shows the soft keys and restarts the
 * countdown.
 */
package app.ads;

final class AdLoader implements Runnable
{
	AdLoader(AdBanner banner) {adView = banner;}
	
	public final void run()
	{
		adView.fetchAd();
		
		synchronized(this)
		{
			adView.useStoredSettings = false;
			if(adView.failed)
			{
	        	if(adView.timedMode && !adView.closed)
	        		{
						if(adView.rightView != GameMidlet.noValue) GameMidlet.requestViewChange(adView.rightView, false);
						adView.closed = true;
				}
				adView.useStoredSettings = true; adView.failed = false;
				return;
			}
		}
		
		adView.startLoader();
		
		synchronized(this)
		{
			if(adView.noAd)
			{
	        	if(adView.timedMode && !adView.closed)
	        	{
					if(adView.rightView != GameMidlet.noValue) GameMidlet.requestViewChange(adView.rightView, false);
					adView.closed = true;
				}
	        	return;
			}
			
			adView.showButtons();
			adView.elapsedTicks = 0;
		}
	}
	
	private final AdBanner adView;
}
