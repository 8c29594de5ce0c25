/*
 * Shows the signed-in account's credit balance and premium status, and lets the user buy credits
 * on a web page or buy a premium account with credits. The premium button queries the product on a
 * worker thread and stores it in mLastProductQuery. The buy-prompt dialog then reads that field
 * both to build its message and to send the purchase. onResume registers this activity as credit
 * listener and as observer of the user's own contact, and onPause removes both; their callbacks
 * redraw the views on the UI thread. refreshUi reads the balance and premium state from
 * MyAccountController each time it runs.
 */
package com.norverex.android.gui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.controller.monetisation.CreditUpdateListener;
import com.norverex.core.controller.monetisation.Product;
import com.norverex.core.controller.monetisation.PurchaseReceipt;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.ContactableObserver;
import com.norverex.core.model.contact.ContactData;

public class AccountMonetisationActivity extends ActivityBase implements CreditUpdateListener, ContactableObserver {
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog, so each value must stay
	 * distinct.
	 */
	protected static final int DLG_AUTHORISING = 0;
	protected static final int DLG_SUCCESS = 1;
	protected static final int DLG_ERROR = 2;
	protected static final int DLG_BUY_PROMPT = 3;
	protected static final int DLG_ERROR_PURCHASE = 4;
	

	protected static final String TAG = AccountMonetisationActivity.class.getSimpleName();

	/**
	 * Found in the inflated layout in onCreate; refreshUi and the listener callbacks write to
	 * these views.
	 */
	private TextView mCreditsView;
	private TextView mPremiumStatusView;

	private Button mCreditsBuyButton;
	private Button mPremiumBuyButton;

	// query product and ask if user want to buy?
	private Product mLastProductQuery = null;

	@Override
	public int getNorverexActivityAccessFlags()
	{
		return 4;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View accountLayout = inflater.inflate(R.layout.account_monetisation_layout, null);

		mCreditsView = (TextView) accountLayout.findViewById(R.id.textview_credit_counter);
		mCreditsBuyButton = (Button) accountLayout.findViewById(R.id.button_buy_credits);

		mPremiumStatusView = (TextView) accountLayout.findViewById(R.id.textview_premium_state);
		mPremiumBuyButton = (Button) accountLayout.findViewById(R.id.button_buy_premium);

		// The credits button and the buy prompt, when funds are short, both lead to this same web
		// page.
		mCreditsBuyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCreditPurchasePage();
			}
		});

		mPremiumBuyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This progress dialog cannot be cancelled, so it stays until the worker thread
				// removes it after the query returns.
				showDialog(DLG_AUTHORISING);
				// The product query runs off the UI thread, and only the choice of dialog below is
				// posted back to it.
				new Thread() {

					@Override
					public void run() {

						MyAccountController mac = MyAccountController.getInstance();
						mLastProductQuery = mac.sendProductQuery(3); // 3 is premium account id

						removeDialog(DLG_AUTHORISING);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A null product means the query gave no result, so the server
								// error dialog is shown instead of the prompt.
								if (mLastProductQuery != null) {
									showDialog(DLG_BUY_PROMPT);
								} else {
									showDialog(DLG_ERROR);
								}
							}
						});
					}
				}.start();
			}
		});

		setContentView(accountLayout);
	}

	protected Dialog onCreateDialog(int id) {

		Dialog dialogue = null;
		switch (id) {
		// Each case builds one dialog; an unknown id leaves dialogue null and falls through to the
		// superclass.
		case DLG_AUTHORISING: {
			ProgressDialog d = new ProgressDialog(this);
			d.setTitle(getString(R.string.please_wait));
			d.setMessage(getString(R.string.please_wait));
			d.setCancelable(false);
			d.setIndeterminate(false);
			dialogue = d;
			break;
		}
		case DLG_SUCCESS: {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setTitle(getString(R.string.success));
			d.setMessage(getString(R.string.item_purchased));
			d.setCancelable(true);
			d.setPositiveButton(R.string.ok, null);
			dialogue = d.create();
			break;
		}
		case DLG_ERROR: {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setTitle(getString(R.string.error));
			d.setMessage(getString(R.string.error_contacting_server));
			d.setCancelable(true);
			d.setPositiveButton(R.string.ok, null);
			dialogue = d.create();
			break;
		}
		case DLG_BUY_PROMPT: {
			// The prompt's message formats the product's credit cost, so it needs
			// mLastProductQuery, which the premium button's thread sets before it shows this id.
			dialogue = DialogFactory.createAlert(getParent(),
					getString(R.string.premium_account),
					String.format(getString(R.string.purchase_item),
							mLastProductQuery.getCreditCost()),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							long creditBalance = MyAccountController
							.getInstance().getCreditBalance();
							// The purchase goes ahead only when the balance covers the cost: with
							// 50 credits and a cost of 50 it is sent, while with 40 it logs and
							// opens the credit page instead.
							if (creditBalance >= mLastProductQuery
									.getCreditCost()) {

								Log
								.d(TAG,
								"User has enough credits to purchase. Sending buy.");

								MyAccountController mac = MyAccountController
								.getInstance();
								// The purchase is sent for the user's own contact id.
								long myId = mac.getContactData().getId();// get
								// our
								// user
								// id
								PurchaseReceipt receipt = mac
								.sendProductPurchase(
										mLastProductQuery
										.getProductId(),
										myId);

								if (receipt.wasSuccessful()) {
									showDialog(DLG_SUCCESS);

									// we know it's successful so
									// we update the priv directly.
									MyAccountController account = MyAccountController
									.getInstance();
									if (account != null) {
										ContactData me = account
										.getContactData();
										if (me != null) {
											// The OR keeps every existing privilege bit and adds
											// this one, so 0x000001 becomes 0x100001; refreshUi
											// then redraws the views from MyAccountController.
											int newPriv = me
											.getPriviliges()
											| 0x100000;
											me.setPriviliges(newPriv);
											refreshUi();
										} else {
											Log
											.w(TAG,
											"ContactData is null.");
										}
									} else {
										Log
										.w(
												TAG,
										"MyAccountController is null.");
									}
								} else {
									showDialog(DLG_ERROR_PURCHASE);
								}
							} else {

								Log
								.d(
										TAG,
								"User doesnt have enough credits to buy this item. Item cost:"
								+ mLastProductQuery
								.getCreditCost()
								+ ", Credits: "
								+ creditBalance);
								openCreditPurchasePage();
							}

						}

					}, null);

			break;
		}

		case DLG_ERROR_PURCHASE: {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setTitle(getString(R.string.error));
			d.setMessage(getString(R.string.error_during_purchase));
			d.setCancelable(true);
			d.setPositiveButton(R.string.ok, null);
			dialogue = d.create();
			break;
		}
		}

		return dialogue != null ? dialogue : super.onCreateDialog(id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyAccountController account = MyAccountController.getInstance();
		// Registered here and removed in onPause, so updates arrive only while the activity is in
		// the foreground.
		account.addCeditListener(this);

		// listen for our user updates
		ContactData me = account.getContactData();
		if (me != null) {
			// Observing our own contact lets contactableUpdate redraw the premium state when that
			// contact changes.
			ContactListController.getInstance().addContactObserver(me, this);
		} else {
			Log.w(TAG, "MyAccountController ContactData was null. Cannot add listener.");
		}
		// Redraws at once, because changes made while paused were not delivered.
		refreshUi();
	}

	private void refreshUi() {
		MyAccountController account = MyAccountController.getInstance();
		mCreditsView.setText(String.valueOf(account.getCreditBalance()));

		// Premium accounts hide the buy button; other accounts see it labelled buy, with the
		// status shown as inactive.
		if (account.isPremiumAccount()) {
			mPremiumBuyButton.setVisibility(Button.GONE);
			mPremiumBuyButton.setText(R.string.extend);
			mPremiumStatusView.setText(R.string.active);
		} else {
			mPremiumBuyButton.setVisibility(Button.VISIBLE);
			mPremiumBuyButton.setText(R.string.buy);
			mPremiumStatusView.setText(R.string.inactive);
		}
	}

	private void openCreditPurchasePage() {
		Log.d(TAG, "Opening credit purchase page.");
		MyAccountController account = MyAccountController.getInstance();
		// The URL is built from two string resources, the sign-in redirect and the credit page
		// location; a null result returns without opening anything.
		String autoSignIn = account.constructAutoSigninRedirectUrl(
				getString(R.string.default_sign_in_redirect),
				getString(R.string.default_credits_location));
		if (autoSignIn == null) {
			return;
		}

		// An ACTION_VIEW intent on the URL hands it to whichever app handles web links.
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri
				.parse(autoSignIn));
		startActivity(browserIntent);
	}

	protected void onPause()
	{
		super.onPause();
		MyAccountController account = MyAccountController.getInstance();
		// Undoes both registrations from onResume; the observer is removed only when our contact
		// data exists, just as it was added.
		account.removeCreditListener(this);
		ContactData me = account.getContactData();
		if (me != null) {
			ContactListController.getInstance().removeContactObserver(me, this);
		}
	}
	
	/**
	 * The balance can arrive from a non-UI thread, so the text change is posted to the UI thread
	 * with the final balance captured.
	 */
	@Override
	public void balanceUpdate(final int balance) {
		// update credit ammount
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCreditsView.setText(String.valueOf(balance));
			}
		});

	}

	/**
	 * Reacts only when the updated contactable is the very same object as our own contact data,
	 * compared by reference, and then redraws the whole view on the UI thread.
	 */
	@Override
	public void contactableUpdate(Contactable contactable) {
		MyAccountController account = MyAccountController.getInstance();
		ContactData me = account.getContactData();
		if (me != null) {
			if (contactable == account.getContactData()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshUi();
					}
				});
			}
		}
	}
}
