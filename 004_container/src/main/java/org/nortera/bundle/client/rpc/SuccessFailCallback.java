package org.nortera.bundle.client.rpc;

/**
 * How a customizer answers a save (onSaveInputBean): returnSuccess once the screen is copied into
 * the input bean, which is then stored; returnFailure when the screen does not validate, with a
 * message to show or without one (the customizer has shown its own).
 */
public interface SuccessFailCallback {

	void returnSuccess();

	void returnFailure();

	void returnFailure(String stMsg);
}
