/*
 * Runs in-app billing for a game through the store's PurchaseClient. The constructor connects the
 * client, and the connection callback checks billing support, which may open a login flow.
 * payInApp and paySubscription save the order fields in instance state, then query owned purchases
 * of the chosen type. When nothing is owned, a server order is created and the store purchase flow
 * starts. Owned in-app items are verified and reported again, and owned subscriptions open a
 * cancel or re-subscribe dialog. Every verified purchase is encrypted and posted to the payment
 * server, and the host activity must forward onActivityResult so login and purchase results reach
 * the client.
 */
package com.zalbezo.gp.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.StatusListener;
import com.zalbezo.gp.ui.DialogBuilder;
import com.zalbezo.gp.utils.AnalyticsTracker;
import com.zalbezo.gp.utils.DialogUtil;
import com.zalbezo.gp.utils.Encryptor;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;
import com.zalbezo.gp.utils.TimeUtil;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one order at a time. The fields set by a pay call are read later by asynchronous
 * listeners, so a second pay call before the first finishes replaces the values the first call's
 * callbacks will read.
 */
public class OneStorePay {

	/**
	 * One-slot holder for the last non-null product id given to a pay call. Both pay methods check
	 * it for null or empty before querying. A null productID leaves the earlier value in place.
	 */
	private String[] skuHolder = new String[1];

	/**
	 * Passed to purchaseClient.connect in connectPurchaseClient. A successful connection starts
	 * the billing-support check, which may in turn open the login flow.
	 */
	PurchaseClient.ServiceConnectionListener connectionListener = new PurchaseClient.ServiceConnectionListener() {
		@Override
		public void onConnected() {
			LogUtil.d("Service connected");
			checkBillingSupported();
		}

		@Override
		public void onDisconnected() {
			LogUtil.d("Service disconnected");
		}

		@Override
		public void onErrorNeedUpdateException() {
			LogUtil.d("connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			// Opens the store's update or install flow on the host activity. This needs context to
			// be an Activity because of the cast in launchUpdateFlow.
			launchUpdateFlow();
		}
	};
	/**
	 * Logs the outcome of a product-details query. Its only action beyond logging is the update
	 * flow when the store app needs an update.
	 */
	PurchaseClient.QueryProductsListener queryProductsListener = new PurchaseClient.QueryProductsListener() {
		@Override
		public void onSuccess(List<ProductDetail> productDetailList) {
			Log.d("OnsStorePayV5", "queryProductsAsync onSuccess, " + productDetailList.toString());

		}

		/**
		 * PurchaseClient와 One store client service와의 연결이 끊어진 경우 호출 됩니다.
		 */
		@Override
		public void onErrorRemoteException() {
			Log.e("OnsStorePayV5", "queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");

		}

		/**
		 * 비정상 앱에서 결제가 요청되었을 경우 호출 됩니다
		 */
		@Override
		public void onErrorSecurityException() {
			Log.e("OnsStorePayV5", "queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");

		}

		/**
		 * 원스토어 서비스 업데이트가 필요한 경우 호출 됩니다.(ResponseCode : RESULT_NEED_UPDATE)<br>
		 * PurchaseClient.launchUpdateOrInstallFlow(android.app.Activity)를 이용하여 원스토어 서비스를
		 * 업데이트 할수 있도록 지원하고 있습니다.
		 */
		@Override
		public void onErrorNeedUpdateException() {
			Log.e("OnsStorePayV5", "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			launchUpdateFlow();
		}

		@Override
		public void onError(IapResult result) {
			Log.e("OnsStorePayV5", "queryProductsAsync onError, " + result.toString());

		}
	};
	/**
	 * Handles every loadPurchases query. An empty list starts a new purchase through
	 * startPurchaseFlow. A non-empty AUTO list shows one status dialog per subscription. Any other
	 * non-empty list is re-verified and reported by handleLoadedPurchases.
	 */
	PurchaseClient.QueryPurchaseListener inAppQueryListener = new PurchaseClient.QueryPurchaseListener() {
		@Override
		public void onSuccess(List<PurchaseData> list, String productType) {

			Log.d("OnsStorePayV5", "queryPurchasesAsync onSuccess, " + list.size());

			// Example: paySubscription with no owned AUTO product gets an empty list here, so
			// control falls to startPurchaseFlow and buys the sku as a subscription. With one
			// owned, the dialog branch runs instead.
			if (list.size() > 0) {
				if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {

					for(PurchaseData purchaseData : list){
						// Purchase time is formatted once per purchase and only used in the dialog
						// message.
						String time=TimeUtil.getInstance().formatTime(purchaseData.getPurchaseTime());
						if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
							int recurringState = purchaseData.getRecurringState();
							// A recurringState of 0 is treated as active, and the dialog offers
							// cancellation with action 1. Any other value is treated as cancelled,
							// and the dialog offers re-subscription with action 2.
							if (recurringState == 0) {
								// The builder is kept in the shared dialog field so the button
								// handlers and the HTTP callback can dismiss it.
								dialog = new DialogBuilder(context)
										.setTitle("이용상태: 가입 중")
										.setMessage("고객님은\t "+time+"\t  분에 본 상품 정기 결제에 가입하셨습니다. 정기 결제 가입을 해지하시겠습니까?\n")
										.setPositiveButton("해지", new View.OnClickListener() {
											@Override
											public void onClick(View view) {


												// The request joins the player fields saved by the
												// last pay call with the store ids of this purchase.
												// Those fields must therefore be set before the
												// dialog's button is pressed.
												Map<String,String> mapdata=new HashMap<String, String>();
												mapdata.put("user_id",sdkUserId);
												mapdata.put("role_id",roleId);
												mapdata.put("server_id",serverId);
												mapdata.put("game_id",gameId);
												mapdata.put("action","1");
												mapdata.put("sku",purchaseData.getProductId());
												mapdata.put("purchase_id",purchaseData.getPurchaseId());
												mapdata.put("oneOderId",purchaseData.getOrderId());
												mapdata.put("package_name",purchaseData.getPackageName());

												JSONObject data=new JSONObject(mapdata);
												// The JSON is encrypted and sent as one payload
												// parameter. If encryption throws, encryptPayload
												// returns an empty string and that is posted
												// instead.
												String payload=encryptPayload(data.toString());

												Map<String, String> params = new HashMap<String, String>();
												params.put("payload",payload);

												// The dialog stays open until the server answers
												// with status 1. Any other status shows its code in
												// a toast, and a body that is not JSON is only
												// printed.
												HttpUtil.post("https://pay.example/v2/payment/onestore_manage_subs.php", params, new HttpCallback() {
													@Override
													public void onResponse(String response, int id) {
														LogUtil.d("OnestoreNotify response" + response);
														try {
															JSONObject object = new JSONObject(response);
															String status = object.optString("status");
															String code = object.optString("code");
															if (status.equals("1")) {

																dialog.dismiss();
															} else {
																Toast.makeText(context, "" + code, Toast.LENGTH_LONG).show();
															}

														} catch (JSONException e) {
															e.printStackTrace();
														}
													}

													@Override
													public void onFailure(Call call, Exception e, int id) {
														// A network failure leaves the dialog open, so the
														// player can press the button again.
														Toast.makeText(context, "404", Toast.LENGTH_LONG).show();
													}
												});


											}
										})
										.setNegativeButton("취소", new View.OnClickListener() {
											@Override
											public void onClick(View view) {


												dialog.dismiss();
											}
										});
								dialog.show();
							} else {
								// Builds the same request as the active branch; only the action
								// value 2 and the dialog texts differ.
								dialog = new DialogBuilder(context)
										.setTitle("이용상태: 가입 해지")
										.setMessage("고객님이\t "+time+"\t 에 가입한 정기 결제는 현재 해지 상태입니다. 다시 가입하시겠습니까?\n")
										.setPositiveButton("다시 가입", new View.OnClickListener() {
											@Override
											public void onClick(View view) {


												Map<String,String> mapData=new HashMap<String, String>();
												mapData.put("user_id",sdkUserId);
												mapData.put("role_id",roleId);
												mapData.put("server_id",serverId);
												mapData.put("game_id",gameId);
												mapData.put("action","2");
												mapData.put("sku",purchaseData.getProductId());
												mapData.put("purchase_id",purchaseData.getPurchaseId());
												mapData.put("oneOderId",purchaseData.getOrderId());
												mapData.put("package_name",purchaseData.getPackageName());

												JSONObject data=new JSONObject(mapData);
												String payload=encryptPayload(data.toString());
												Map<String, String> params = new HashMap<String, String>();
												params.put("payload",payload);

												HttpUtil.post("https://pay.example/v2/payment/onestore_manage_subs.php", params, new HttpCallback() {
													@Override
													public void onResponse(String response, int id) {
														LogUtil.d("OnestoreNotify response" + response);
														try {
															JSONObject object = new JSONObject(response);
															String status = object.optString("status");
															String code = object.optString("code");
															if (status.equals("1")) {

																dialog.dismiss();
															} else {
																Toast.makeText(context, "" + code, Toast.LENGTH_LONG).show();
															}

														} catch (JSONException e) {
															e.printStackTrace();
														}
													}

													@Override
													public void onFailure(Call call, Exception e, int id) {
														Toast.makeText(context, "404", Toast.LENGTH_LONG).show();
													}
												});



											}
										})
										.setNegativeButton("취소", new View.OnClickListener() {
											@Override
											public void onClick(View view) {

												dialog.dismiss();
											}
										});
								dialog.show();
							}




						}
					}




				}else{
					// Owned items of a non-AUTO type are verified and reported to the server
					// again, and no new purchase starts in this call.
					handleLoadedPurchases(list);
				}
			} else {
				// Nothing of this type is owned, so a server order is created and the store
				// purchase flow follows.
				startPurchaseFlow();
			}
		}

		@Override
		public void onErrorRemoteException() {
			// Connection and security errors are only logged, and the pay call ends without
			// feedback to the player.
			Log.e("OnsStorePayV5", "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");

		}

		@Override
		public void onErrorSecurityException() {
			Log.e("OnsStorePayV5", "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");

		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e("OnsStorePayV5", "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			launchUpdateFlow();
		}

		@Override
		public void onError(IapResult result) {
			Log.e("OnsStorePayV5", " v onError, " + result.toString());

		}
	};
	/**
	 * Used only by queryAutoSubscriptions to show subscription status. Unlike inAppQueryListener,
	 * it never starts a purchase; when nothing is owned it shows an unavailable message.
	 */
	PurchaseClient.QueryPurchaseListener subscriptionQueryListener = new PurchaseClient.QueryPurchaseListener() {
		@Override
		public void onSuccess(List<PurchaseData> list, String productType) {

			Log.d("OnsStorePayV5", "queryPurchasesAsync onSuccess, " + list.size());

			if (list.size() > 0) {
				// productType echoes the queried type, which here is AUTO. The else branch runs
				// only when the store reports some other type.
				if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {

					for(PurchaseData purchaseData : list){
						String time=TimeUtil.getInstance().formatTime(purchaseData.getPurchaseTime());
						if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
							int recurringState = purchaseData.getRecurringState();
							// These are the same dialogs and server requests that
							// inAppQueryListener builds.
							if (recurringState == 0) {
								dialog = new DialogBuilder(context)
										.setTitle("이용상태: 가입 중")
										.setMessage("고객님은\t "+time+"\t  분에 본 상품 정기 결제에 가입하셨습니다. 정기 결제 가입을 해지하시겠습니까?\n")
										.setPositiveButton("해지", new View.OnClickListener() {
											@Override
											public void onClick(View view) {


												Map<String,String> mapdata=new HashMap<String, String>();
												mapdata.put("user_id",sdkUserId);
												mapdata.put("role_id",roleId);
												mapdata.put("server_id",serverId);
												mapdata.put("game_id",gameId);
												mapdata.put("action","1");
												mapdata.put("sku",purchaseData.getProductId());
												mapdata.put("purchase_id",purchaseData.getPurchaseId());
												mapdata.put("oneOderId",purchaseData.getOrderId());
												mapdata.put("package_name",purchaseData.getPackageName());

												JSONObject data=new JSONObject(mapdata);
												String payload=encryptPayload(data.toString());

												Map<String, String> params = new HashMap<String, String>();
												params.put("payload",payload);

												HttpUtil.post("https://pay.example/v2/payment/onestore_manage_subs.php", params, new HttpCallback() {
													@Override
													public void onResponse(String response, int id) {
														LogUtil.d("OnestoreNotify response" + response);
														try {
															JSONObject object = new JSONObject(response);
															String status = object.optString("status");
															String code = object.optString("code");
															if (status.equals("1")) {

																dialog.dismiss();
															} else {
																Toast.makeText(context, "" + code, Toast.LENGTH_LONG).show();
															}

														} catch (JSONException e) {
															e.printStackTrace();
														}
													}

													@Override
													public void onFailure(Call call, Exception e, int id) {
														Toast.makeText(context, "404", Toast.LENGTH_LONG).show();
													}
												});


											}
										})
										.setNegativeButton("취소", new View.OnClickListener() {
											@Override
											public void onClick(View view) {


												dialog.dismiss();
											}
										});
								dialog.show();
							} else {
								dialog = new DialogBuilder(context)
										.setTitle("이용상태: 가입 해지")
										.setMessage("고객님이\t "+time+"\t 에 가입한 정기 결제는 현재 해지 상태입니다. 다시 가입하시겠습니까?\n")
										.setPositiveButton("다시 가입", new View.OnClickListener() {
											@Override
											public void onClick(View view) {


												Map<String,String> mapData=new HashMap<String, String>();
												mapData.put("user_id",sdkUserId);
												mapData.put("role_id",roleId);
												mapData.put("server_id",serverId);
												mapData.put("game_id",gameId);
												mapData.put("action","2");
												mapData.put("sku",purchaseData.getProductId());
												mapData.put("purchase_id",purchaseData.getPurchaseId());
												mapData.put("oneOderId",purchaseData.getOrderId());
												mapData.put("package_name",purchaseData.getPackageName());

												JSONObject data=new JSONObject(mapData);
												String payload=encryptPayload(data.toString());
												Map<String, String> params = new HashMap<String, String>();
												params.put("payload",payload);

												HttpUtil.post("https://pay.example/v2/payment/onestore_manage_subs.php", params, new HttpCallback() {
													@Override
													public void onResponse(String response, int id) {
														LogUtil.d("OnestoreNotify response" + response);
														try {
															JSONObject object = new JSONObject(response);
															String status = object.optString("status");
															String code = object.optString("code");
															if (status.equals("1")) {

																dialog.dismiss();
															} else {
																Toast.makeText(context, "" + code, Toast.LENGTH_LONG).show();
															}

														} catch (JSONException e) {
															e.printStackTrace();
														}
													}

													@Override
													public void onFailure(Call call, Exception e, int id) {
														Toast.makeText(context, "404", Toast.LENGTH_LONG).show();
													}
												});



											}
										})
										.setNegativeButton("취소", new View.OnClickListener() {
											@Override
											public void onClick(View view) {

												dialog.dismiss();
											}
										});
								dialog.show();
							}




						}
					}




				}else{
					// Casts context to Activity, so this object must be built with an Activity.
					DialogUtil.showDialog((Activity) context,"이 제품은 일시적으로 사용할 수 없습니다.");
				}
			} else {
				// An empty list means no subscription is owned. The player gets the unavailable
				// message rather than a purchase.
				DialogUtil.showDialog((Activity) context,"이 제품은 일시적으로 사용할 수 없습니다.");
			}
		}

		@Override
		public void onErrorRemoteException() {
			Log.e("OnsStorePayV5", "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");

		}

		@Override
		public void onErrorSecurityException() {
			Log.e("OnsStorePayV5", "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");

		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e("OnsStorePayV5", "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			launchUpdateFlow();
		}

		@Override
		public void onError(IapResult result) {
			Log.e("OnsStorePayV5", " v onError, " + result.toString());

		}
	};

	/**
	 * Receives the purchase result once onActivityResult passes request code 2001 to
	 * handlePurchaseData.
	 */
	PurchaseClient.PurchaseFlowListener purchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
		@Override
		public void onSuccess(PurchaseData purchaseData) {
			LogUtil.d("launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
			// The developer payload is saved under the product id plus a suffix before any check.
			// It is therefore stored even for purchases rejected below.
			PrefsUtil.putString(context,purchaseData.getProductId()+"payload",purchaseData.getDeveloperPayload());
			// The payload carries the server order id given to launchPurchaseFlowAsync and must
			// equal pendingOrderId. Example: with order E100 pending, payload E100 passes, while
			// payload E099 or an empty payload is dropped without reporting.
			boolean isPayloadValid = isPayloadValid(purchaseData.getDeveloperPayload());
			if (!isPayloadValid) {
				LogUtil.d("onSuccess() :: payload is not valid.");
				return;
			}

			// Signature check on the raw purchase JSON. An unverified purchase is only logged and
			// never reported to the server.
			boolean isVerified = PurchaseVerifier.verify(context, purchaseData.getPurchaseData(), purchaseData.getSignature());

			LogUtil.d("onSuccess() :: verifyPurchase " + isVerified);

			if (isVerified) {

				LogUtil.d("pay1"+"sid"+serverId+"roleid"+roleId+"sdkuid"+sdkUserId+"cpoid"+cpOrderId+"purchaseid"+purchaseData.getPurchaseId());
				sendPurchaseCallback(purchaseData);

			}
		}

		@Override
		public void onError(IapResult result) {
			// Store errors from the purchase flow are only logged. The server order created in
			// startPurchaseFlow is left as it is.
			LogUtil.d("launchPurchaseFlowAsync onError, " + result.toString());
		}

		@Override
		public void onErrorRemoteException() {
			LogUtil.d("launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			LogUtil.d("launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			LogUtil.d("launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			launchUpdateFlow();
		}
	};
	/**
	 * Result of consuming an in-app item after the server confirmed it. Success needs no further
	 * step.
	 */
	PurchaseClient.ConsumeListener consumeListener = new PurchaseClient.ConsumeListener() {
		@Override
		public void onSuccess(PurchaseData purchaseData) {
			LogUtil.d("consumeAsync onSuccess, " + purchaseData.toString());

		}

		@Override
		public void onErrorRemoteException() {
			LogUtil.d("consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			LogUtil.d("consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			LogUtil.d("consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			launchUpdateFlow();
		}

		@Override
		public void onError(IapResult result) {
			LogUtil.d("consumeAsync onError, " + result.toString());
		}
	};

	/**
	 * Result of the check made right after the service connects.
	 */
	PurchaseClient.BillingSupportedListener billingSupportedListener = new PurchaseClient.BillingSupportedListener() {
		@Override
		public void onSuccess() {
			LogUtil.d("isBillingSupportedAsync onSuccess");
		}

		@Override
		public void onError(IapResult result) {
			LogUtil.d("isBillingSupportedAsync onError, " + result.getCode()+"1");

			// Only a login-required result leads anywhere. The login flow opens with request code
			// 1001, and its result must come back through onActivityResult.
			if (IapResult.RESULT_NEED_LOGIN == result) {
				launchLoginFlow();
			}
		}

		@Override
		public void onErrorRemoteException() {
			LogUtil.d("onErrorRemoteException onError, 원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			LogUtil.d("onErrorSecurityException onError, 비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			LogUtil.d("onErrorNeedUpdateException onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			launchUpdateFlow();
		}
	};

	/**
	 * The login outcome is only logged. A pay call rejected before login is not retried from here.
	 */
	PurchaseClient.LoginFlowListener loginFlowListener = new PurchaseClient.LoginFlowListener() {
		@Override
		public void onSuccess() {
			LogUtil.d("launchLoginFlowAsync onSuccess");
		}

		@Override
		public void onError(IapResult result) {
			LogUtil.d("launchLoginFlowAsync onError, " + result.toString());
		}

		@Override
		public void onErrorRemoteException() {
			LogUtil.d("launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			LogUtil.d("launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			LogUtil.d("launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			launchUpdateFlow();
		}
	};

	/**
	 * Set once by connectPurchaseClient and shared by every query, purchase, consume and
	 * activity-result call.
	 */
	private PurchaseClient purchaseClient;
	/**
	 * Used for dialogs, toasts and preferences, and cast to Activity for the store flows, so it
	 * must be an Activity.
	 */
	private Context context;
	/**
	 * Holds the most recently built status dialog. The button and HTTP handlers dismiss whatever
	 * this field holds when they run.
	 */
	private DialogBuilder dialog;

	/**
	 * Connecting starts at construction. The billing-support check runs later, when the service
	 * reports the connection, so pay calls do not wait for it.
	 */
	public OneStorePay(Context context) {
		this.context = context;
		connectPurchaseClient(context);
	}

	private void connectPurchaseClient(Context context) {
		// The client is built with the app's public key obtained from PurchaseVerifier.
		purchaseClient = new PurchaseClient(context, PurchaseVerifier.getPublicKey(context));
		purchaseClient.connect(connectionListener);
	}

	/**
	 * Called from onConnected. The answer arrives in billingSupportedListener.
	 */
	private void checkBillingSupported() {
		LogUtil.d("checkBillingSupportedAndLoadPurchases()");
		if (purchaseClient == null) {
			LogUtil.d("PurchaseClient is not initialized");
			return;
		}

		purchaseClient.isBillingSupportedAsync(5, billingSupportedListener);
	}

	/**
	 * Records the product type in purchaseType, which later decides the purchase flow type and
	 * whether to consume. It then queries owned purchases of that type.
	 */
	private void loadPurchases(IapEnum.ProductType productType) {
		Log.i("OnsStorePayV5", "loadPurchase() :: productType - " + "");

		if (purchaseClient == null) {
			Log.d("OnsStorePayV5", "PurchaseClient is not initialized");
			return;
		}

		// Every product type is reported through the in-app listener; a new purchase is made and
		// consumed under this type.
		purchaseType = productType.getType();
		purchaseClient.queryPurchasesAsync(5, productType.getType(), inAppQueryListener);
	}

	/**
	 * Reports each owned purchase that has a valid signature. It does not compare the payload with
	 * pendingOrderId, so purchases from earlier orders are reported too.
	 */
	private void handleLoadedPurchases(List<PurchaseData> purchaseDataList) {
		Log.i("OnsStorePayV5", "onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());

		for (PurchaseData purchaseData : purchaseDataList) {
			boolean result = PurchaseVerifier.verify(context, purchaseData.getPurchaseData(), purchaseData.getSignature());
			LogUtil.d("onLoadPurchaseInApp result" + result);
			if (result) {

				sendPurchaseCallback(purchaseData);
			}
		}
	}

	/**
	 * Opens the store login with request code 1001. The host activity must route that code back
	 * through onActivityResult.
	 */
	private void launchLoginFlow() {
		LogUtil.d("loadLoginFlow()");

		if (purchaseClient == null) {
			LogUtil.d("PurchaseClient is not initialized");
			return;
		}

		purchaseClient.launchLoginFlowAsync(5, (Activity) context, 1001, loginFlowListener);
	}

	/**
	 * Static store call that needs context to be an Activity.
	 */
	private void launchUpdateFlow() {
		PurchaseClient.launchUpdateOrInstallFlow((Activity) context);
	}

	/**
	 * Asks the game server to create an order from the saved fields, then launches the store
	 * purchase with the returned order id as developer payload. The server reply arrives through
	 * StatusListener.onError, where both success and failure are handled.
	 */
	public void startPurchaseFlow() {
		ServerApi.getInstance().createOnestoreOrder(context, gameId,
				serverId, roleId, sdkUserId, productName, amount, cpOrderId, sku, currencyUnit, extraText, new StatusListener() {
					@Override
					public void onError(String response) {

						try {
							JSONObject jsonObject = new JSONObject(response);
							String status = jsonObject.optString("status");
							String code = jsonObject.optString("code");
							String message = jsonObject.optString("message");
							// Only status 1 with code 100 counts as a created order. Any other
							// reply shows its message in a dialog, and no store flow starts.
							if (status.equals("1") && code.equals("100")) {
								String data = jsonObject.optString("data");
								JSONObject dataJson = new JSONObject(data);
								String ey_order_id = dataJson.optString("ey_order_id");
								// Saved so purchaseFlowListener can match the returned purchase's
								// payload against this order.
								pendingOrderId = ey_order_id;

								// Request code 2001 must match the case in onActivityResult, which
								// hands the result back to purchaseClient so that
								// purchaseFlowListener fires. The product type is that of the
								// payInApp or paySubscription call.
								purchaseClient.launchPurchaseFlowAsync(5, (Activity) context,
										2001, sku, "", purchaseType, ey_order_id, "", false, purchaseFlowListener);

							} else {
								DialogUtil.showDialog((Activity) context, "" + message);
							}

						} catch (JSONException e) {
							// If the reply or its data field is not JSON, the exception is only
							// printed and no purchase starts.
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {

					}
				});
	}

	/**
	 * Order fields copied from the last pay call. Asynchronous callbacks read them later,
	 * including the server requests and analytics.
	 */
	private String gameId;
	private String roleId;
	private String sdkUserId;
	private String serverId;
	private String productName;
	private String cpOrderId;
	private String amount;
	private String sku;
	private String currencyUnit;
	private String extraText;
	/**
	 * Server order id of the purchase in flight. startPurchaseFlow sets it and isPayloadValid
	 * compares against it.
	 */
	private String pendingOrderId;
	/**
	 * Type string of the last loadPurchases call. Only when it equals the IN_APP type is a
	 * confirmed purchase consumed.
	 */
	private String purchaseType;

	/**
	 * Saves the order fields, then validates them. An empty role, user, server, order id or amount
	 * shows a toast and stops; a missing sku shows a resource string. Fields are assigned before
	 * validation, so they change even when the call is rejected.
	 */
	public void payInApp(Activity activity, String serverId,
						 String roleId,
						 String sdkUserId,
						 String productName,
						 String amount,
						 String cpOrderId,
						 String productID, String extraText) {
		this.sku = productID;
		LogUtil.i("sku: " + sku);
		if (productID != null) {
			skuHolder[0] = productID;
		}
		// gameId and currencyUnit come from AppConfig rather than from the caller.
		this.gameId = AppConfig.getInstance(context).gameId;
		this.currencyUnit = AppConfig.getInstance(context).currencyUnit;
		this.productName = productName;
		this.roleId = roleId;
		this.sdkUserId = sdkUserId;
		this.amount = amount;
		this.cpOrderId = cpOrderId;
		this.serverId = serverId;
		this.extraText = extraText;


		LogUtil.d("Gameid: " + gameId + "roleId:" + roleId + " sdkUid:" + sdkUserId + " serverId:" + serverId + " coOrderId:" + cpOrderId + " amount:" + amount + " product:" + productName + "coin" + currencyUnit + "Ctext" + extraText);

		// productName and extraText are not required here and may be empty.
		if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(sdkUserId) || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(cpOrderId) || TextUtils.isEmpty(amount)) {
			Toast.makeText(context, "请检查参数类型是否正确", Toast.LENGTH_SHORT).show();
			return;
		}
		if (skuHolder[0] == null || "".equals(skuHolder[0])) {
			Toast.makeText(context, MResource.getIdByName(context, "string", "params_is_error"), Toast.LENGTH_SHORT).show();
		} else {
			if (purchaseClient == null) {
				LogUtil.d("PurchaseClient is not initialized");
				return;
			}
			// Passes IN_APP, so a new purchase is made as an in-app item and consumed after the
			// server confirms it.
			loadPurchases(IapEnum.ProductType.IN_APP);
		}
	}

	/**
	 * Works like payInApp but queries AUTO products. An owned subscription opens the cancel or
	 * re-subscribe dialog, and an empty list starts a subscription purchase of the same sku.
	 */
	public void paySubscription(Activity activity, String serverId,
								String roleId,
								String sdkUserId,
								String productName,
								String amount,
								String cpOrderId,
								String productID, String extraText) {
		this.sku = productID;
		LogUtil.i("sku: " + sku);
		if (productID != null) {
			skuHolder[0] = productID;
		}
		this.gameId = AppConfig.getInstance(context).gameId;
		this.currencyUnit = AppConfig.getInstance(context).currencyUnit;
		this.productName = productName;
		this.roleId = roleId;
		this.sdkUserId = sdkUserId;
		this.amount = amount;
		this.cpOrderId = cpOrderId;
		this.serverId = serverId;
		this.extraText = extraText;


		LogUtil.d("Gameid: " + gameId + "roleId:" + roleId + " sdkUid:" + sdkUserId + " serverId:" + serverId + " coOrderId:" + cpOrderId + " amount:" + amount + " product:" + productName + "coin" + currencyUnit + "Ctext" + extraText);

		if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(sdkUserId) || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(cpOrderId) || TextUtils.isEmpty(amount)) {
			Toast.makeText(context, "请检查参数类型是否正确", Toast.LENGTH_SHORT).show();
			return;
		}
		if (skuHolder[0] == null || "".equals(skuHolder[0])) {
			Toast.makeText(context, MResource.getIdByName(context, "string", "params_is_error"), Toast.LENGTH_SHORT).show();
		} else {
			if (purchaseClient == null) {
				LogUtil.d("PurchaseClient is not initialized");
				return;
			}
			// purchaseType becomes AUTO here, so the later sendPurchaseCallback does not consume
			// the purchase.
			loadPurchases(IapEnum.ProductType.AUTO);
		}
	}

	/**
	 * Status check for subscriptions that never buys anything. Unlike paySubscription, it neither
	 * sets purchaseType nor checks purchaseClient for null.
	 */
	public void queryAutoSubscriptions() {
		purchaseClient.queryPurchasesAsync(5, IapEnum.ProductType.AUTO.getType(), subscriptionQueryListener);
	}

	/**
	 * Reports a verified purchase to the payment server. The developer payload is sent as
	 * ey_order_id, linking the store purchase to the order from startPurchaseFlow.
	 */
	private void sendPurchaseCallback(PurchaseData purchaseData) {

		PrefsUtil.putString(context,"onestorepayflag","2");
		String payload = purchaseData.getDeveloperPayload();
		LogUtil.d("dpl"+payload);
		Map<String, String> map = new HashMap<String, String>();
		map.put("ey_order_id", payload);
		map.put("sku", purchaseData.getProductId());
		map.put("purchase_id", purchaseData.getPurchaseId());
		map.put("one_order_id", purchaseData.getOrderId());
		map.put("package_name", purchaseData.getPackageName());

		LogUtil.d("payCallback: " + map.toString());
		JSONObject data=new JSONObject(map);
		String payloadData=encryptPayload(data.toString());
		Map<String, String> params = new HashMap<String, String>();
		params.put("payload",payloadData);

		// Tracks the saved amount, which comes from the latest pay call rather than from
		// purchaseData.
		AnalyticsTracker.getInstance().trackRecharge(context, amount);
		HttpUtil.post("https://pay.example/v2/payment/onestore_callback.php", params, new HttpCallback() {
			@Override
			public void onResponse(String string, int id) {
				LogUtil.d("OnestoreNotify response" + string);
				try {
					JSONObject object = new JSONObject(string);
					String status = object.optString("status");
					String code = object.optString("code");
					String message = object.optString("message");
					// Status 1 means the server accepted the purchase, and only then is an in-app
					// item consumed. A rejected or failed report leaves the item owned, so the
					// next in-app pay call finds it and reports it again through
					// handleLoadedPurchases.
					if (status.equals("1")) {

						AnalyticsTracker.getInstance().trackRecharge(context, amount);
						Toast.makeText(context,MResource.getIdByName(context, "string", "successful_recharge"), Toast.LENGTH_SHORT).show();
						// A confirmed in-app item is consumed, so it can be bought again.
						if (IapEnum.ProductType.IN_APP.getType().equals(purchaseType)) {
							purchaseClient.consumeAsync(5, purchaseData, consumeListener);
						}

					} else {
						Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call call, Exception e, int id) {
				// A network failure shows a toast and leaves the purchase unconsumed.
				Toast.makeText(context, "404", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Example: with pendingOrderId E100, payload E100 gives true. An empty payload gives false
	 * even when pendingOrderId is also empty.
	 */
	private boolean isPayloadValid(String payload) {
		return !TextUtils.isEmpty(payload) && payload.equals(pendingOrderId);
	}

	/**
	 * Must be called from the host activity's onActivityResult. Codes 1001 and 2001 are the
	 * request codes used by launchLoginFlow and startPurchaseFlow, and other codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("OnsStorePayV5", "onActivityResult resultCode " + resultCode);

		switch (requestCode) {
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					// handleLoginData hands the result to the client; a false return is only
					// logged.
					if (!purchaseClient.handleLoginData(data)) {
						Log.e("OnsStorePayV5", "onActivityResult handleLoginData false ");
					}
				} else {
					Log.e("OnsStorePayV5", "onActivityResult user canceled");
				}
				break;

			case 2001:
				if (resultCode == Activity.RESULT_OK) {
					// handlePurchaseData passes the result on to the client. A cancelled or
					// unhandled purchase never reaches purchaseFlowListener's success path.
					if (!purchaseClient.handlePurchaseData(data)) {
						Log.e("OnsStorePayV5", "onActivityResult handlePurchaseData false ");
					}
				} else {
					Log.e("OnsStorePayV5", "onActivityResult user canceled");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Uses a new Encryptor for each call. Any exception is printed and an empty string is
	 * returned, so callers post an empty payload rather than failing.
	 */
	private String encryptPayload(String jsonstr) {
		String payload = "";
		try {
			payload = new Encryptor().encrypt(jsonstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return payload;

	}
}
