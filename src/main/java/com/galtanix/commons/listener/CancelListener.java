/*
 * Single-method callback; BaseActivity's implementation restarts audio listening when invoked.
 */
package com.galtanix.commons.listener;

public interface CancelListener {
    public void onCancel();
}
