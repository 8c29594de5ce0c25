/*
 * Wraps a JSwitchConnection to look up products and make purchases. Each call sends a URL query,
 * and an inner listener class turns the JSON reply into a Product or PurchaseReceipt. It also
 * caches a credit balance and pushes it to registered listeners whenever the balance is set. Every
 * query creates its own lock object and listener; the listener parses the reply in dataReceived
 * and then notifies that lock. The balance field and the listener Vector are shared by all callers
 * of one instance.
 */
package com.norverex.core.controller.monetisation;

import com.norverex.core.Log;
import com.norverex.core.integration.CustomResponseListener;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.util.JSONUtil;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class MonetisationHelper {

	static final String TAG = "MonetisationHelper";

	private int mCreditBalance = 0;
	private JSwitchConnection mJswitch = null;
	private Vector mCreditListeners;

	public MonetisationHelper(JSwitchConnection jswitch) {
		mJswitch = jswitch;
		mCreditListeners = new Vector();
	}

	/**
	 * Every field comes from the nested "value" object, and a missing key or a wrong type throws
	 * JSONException. The calling listener catches that exception, so a partly filled Product is
	 * never stored.
	 */
	private Product productFromJson(JSONObject aJsonObj) throws JSONException {
		JSONObject jsonObj = aJsonObj.getJSONObject("value");
		Log.d(TAG, "Parsed JSON: " + jsonObj);
		Product product = new Product();
		product.setProductId(jsonObj.getInt("product_id"));
		product.setProductTypeId(jsonObj.getLong("product_type_id"));
		product.setName(jsonObj.getString("name"));
		product.setDescription(jsonObj.getString("description"));
		product.setTierId(jsonObj.getLong("tier_id"));
		product.setCreditCost(jsonObj.getLong("credits"));
		product.setCreatedOn(jsonObj.getString("created_at"));
		product.setLastModified(jsonObj.getString("updated_at"));
		return product;
	}

	/**
	 * The success flag comes from the top-level "name" field, and the credit count comes from the
	 * nested "value" object only on success. For example, name "success" with credit_deducted 5
	 * gives a receipt of 5 credits and true; any other name gives 0 credits and false. Because
	 * "value" is read first, a reply without it throws even when it reports a failure.
	 */
	private PurchaseReceipt purchaseFromJson(JSONObject aJsonObj)
			throws JSONException {
		JSONObject jsonObj = aJsonObj.getJSONObject("value");
		Log.d(TAG, "Parsed JSON: " + jsonObj);
		boolean success = false;
		int creditSpent = 0;
		success = aJsonObj.getString("name").equals("success");
		if (success) {
			creditSpent = jsonObj.getInt("credit_deducted");
		}
		PurchaseReceipt purchase = new PurchaseReceipt(creditSpent, success);
		return purchase;
	}

	public PurchaseReceipt purchaseItem(int productId, long buyerId) {

		Object lock = new Object();
		final String code = "purchase";
		// The basket joins the product id and the buyer id with a pipe, so product 12 for buyer
		// 345 gives "basket=12|345".
		final String params = "basket=" + productId + "|" + buyerId;
		final PurchaseListener listener = new PurchaseListener(lock);

		mJswitch.sendUrlQuery(code, params, null, null, listener);

		// Returns whatever receipt the listener holds once sendUrlQuery returns. That is null if
		// no reply has been parsed by then or if parsing failed.
		return listener.getPurchase();
	}

	public Product queryItem(int productId) {

		Object lock = new Object();
		final String code = "product";
		final String params = "product_id=" + productId;
		final ProductListener listener = new ProductListener(lock);

		mJswitch.sendUrlQuery(code, params, null, null, listener);

		// Follows the same pattern as purchaseItem; the result is null unless a reply was parsed
		// into a Product.
		return listener.getProduct();
	}

	public int getCreditBalance() {
		return mCreditBalance;
	}

	/**
	 * Resets the balance to zero without notifying credit listeners, unlike setCreditBalance.
	 */
	public void clean() {
		mCreditBalance = 0;
	}

	public void setCreditBalance(int balance) {
		mCreditBalance = balance;
		notifyCreditListeners();
	}

	/**
	 * Listeners are called on the caller's thread in registration order, and each receives the
	 * same balance.
	 */
	private void notifyCreditListeners() {
		for (int i = 0; i < mCreditListeners.size(); i++) {
			((CreditUpdateListener) mCreditListeners.elementAt(i))
					.balanceUpdate(mCreditBalance);
		}
	}

	/**
	 * The Vector accepts duplicates, so a listener added twice is notified twice, and
	 * removeCreditListener drops only its first occurrence.
	 */
	public void addCeditListener(CreditUpdateListener aListener) {
		mCreditListeners.addElement(aListener);
	}

	public void removeCreditListener(CreditUpdateListener aListener) {
		mCreditListeners.removeElement(aListener);
	}

	public class ProductListener extends CustomResponseListener {

		public static final int FAIL = -1;
		public static final int SUCCESS = 0;

		/**
		 * Stays FAIL unless parsing completes, which separates a null or malformed reply from a
		 * usable one.
		 */
		private int mResponseCode = FAIL;
		private Product mProduct = null;

		public ProductListener(Object aLock) {
			super(aLock);
		}

		/**
		 * Parses the reply into a Product. The lock is notified on every path, including null data
		 * and parse errors, so one waiting thread is woken either way.
		 */
		public void dataReceived(byte[] data) {

			if (data == null) {
				Log.e(TAG, "dataReceived(): Data is null!!!");
			} else {
				JSONObject jsonObj = JSONUtil.JSONFromBytes(data);

				try {
					mProduct = productFromJson(jsonObj);
					mResponseCode = SUCCESS;
				} catch (Exception e) {
					Log.e(TAG, "Failed to convert JSON object.", e);
				}
			}

			synchronized (mLock) {
				mLock.notify();
			}
		}

		public int getResponseCode() {
			return mResponseCode;
		}

		public Product getProduct() {
			return mProduct;
		}
	}

	public class PurchaseListener extends CustomResponseListener {

		public static final int FAIL = -1;
		public static final int SUCCESS = 0;

		private int mResponseCode = FAIL;
		private PurchaseReceipt mPurchase = null;

		public PurchaseListener(Object aLock) {
			super(aLock);
		}

		/**
		 * Uses the same flow as ProductListener: it parses into a receipt, leaves FAIL on null
		 * data or a parse error, and always notifies the lock.
		 */
		public void dataReceived(byte[] data) {

			if (data == null) {
				Log.e(TAG, "dataReceived(): Data is null!!!");
			} else {
				JSONObject jsonObj = JSONUtil.JSONFromBytes(data);

				try {
					mPurchase = purchaseFromJson(jsonObj);
					// SUCCESS means only that the reply was readable; the receipt itself may still
					// record a failed purchase.
					mResponseCode = SUCCESS;
				} catch (Exception e) {
					Log.e(TAG, "Failed to convert JSON to purchase.", e);
				}
			}

			synchronized (mLock) {
				mLock.notify();
			}
		}

		public int getResponseCode() {
			return mResponseCode;
		}

		public PurchaseReceipt getPurchase() {
			return mPurchase;
		}
	}
}
