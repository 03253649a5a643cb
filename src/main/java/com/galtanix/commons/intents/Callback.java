/*
 * A one-method interface whose onDone takes no arguments and returns nothing, usable as a
 * completion callback.
 */
package com.galtanix.commons.intents;

public interface Callback {
	public void onDone();
}
