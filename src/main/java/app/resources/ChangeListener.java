package app.resources;

/**
 * Told when a bookmark that data bindings use changes.
 */
public interface ChangeListener {
	/**
	 * Takes the fragment whose bookmark changed.
	 */
	public void onBindingChange(String fragment);
}
