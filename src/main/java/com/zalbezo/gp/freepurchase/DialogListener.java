package com.zalbezo.gp.freepurchase;

/**
 * Callbacks for a dialog flow; the completion and failure callbacks carry the purchase status
 * and, as the second argument, the banner image URL.
 */
public interface DialogListener {
	public void onStart();
	public void onError(String message); 
	public void onComplete(String purchaseStatus,String imageUrl);
	public void onFail(String purchaseStatus,String imageUrl);
}
