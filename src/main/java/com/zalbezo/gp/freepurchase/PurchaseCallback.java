/*
 * Result of a server request, with a message on success or failure.
 */
package com.zalbezo.gp.freepurchase;

public interface PurchaseCallback {
	public void onSuccess(String message);
	public void onFailure(String message);
}
