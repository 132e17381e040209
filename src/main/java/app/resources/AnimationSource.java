package app.resources;

/**
 * Told of the progress of a download.
 */
public interface AnimationSource {
	public void setProgress(int percent);

	public void onLoadEnd(int status);
}
