package com.zalbezo.gp.freepurchase;

/**
 * Callbacks for a dialog flow; the completion and failure callbacks carry status strings.
 */
public interface DialogListener {
	public void onStart();
	public void onError(String url); 
	public void onComplete(String purchaseStatus,String giftpackStatus);
	public void onFail(String freePurchaseStatus,String refundStatus);
}
