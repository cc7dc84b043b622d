/*
 * Offers a one-time in-app purchase of the "premiumuser" product and stores ownership as the
 * "key_ip" flag in the default shared preferences. onCreate reads that flag and closes the screen
 * at once if it is set. Otherwise it sets up the billing helper, and after a successful setup it
 * registers a purchase-update receiver and queries inventory asynchronously. The inventory and
 * purchase listeners both write the flag, hide the button and show a thank-you dialog.
 * onActivityResult hands purchase-flow results to the helper, and onDestroy unregisters the
 * receiver and disposes of the helper.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.colorUtils;
import com.lorvonor.musicplayer.mp3.hd.player.utils.IabBroadcastReceiver;
import com.lorvonor.musicplayer.mp3.hd.player.utils.IabHelper;
import com.lorvonor.musicplayer.mp3.hd.player.utils.IabResult;
import com.lorvonor.musicplayer.mp3.hd.player.utils.Inventory;
import com.lorvonor.musicplayer.mp3.hd.player.utils.Purchase;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class acti_rmv_ads extends
		AppCompatActivity implements
		IabBroadcastReceiver.IabBroadcastListener {

	/**
	 * Created only in the non-premium branch of onCreate and set to null in onDestroy, which is
	 * why every callback checks it before acting.
	 */
	private IabHelper billingHelper;
	// Provides purchase notification while this app is running
	private IabBroadcastReceiver broadcastReceiver;
	/**
	 * Seeded from the stored "key_ip" flag in onCreate and set true by either listener; only a
	 * true value is ever written back to preferences.
	 */
	private boolean isPremium = false;
	private SharedPreferences prefs;
	private AppCompatButton removeAdButton;
	private SystemBarTintManager tintManager;

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	private final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public final void onQueryInventoryFinished(
				final IabResult result,
				final Inventory inv) {
			// A query that completes after onDestroy has cleared the helper is ignored, so no
			// dialog is shown on a finished activity.
			if (acti_rmv_ads.this.billingHelper != null) {
				if (result.isFailure())
					new StringBuilder("Failed to query inventory: ")
							.append(result);
				else {
					// Uses the same SKU that the button's purchase flow buys.
					final Purchase premiumPurchase = inv
							.getPurchase("premiumuser");
					// verifyDeveloperPayload always returns true, so owning the purchase alone
					// decides premium status.
					acti_rmv_ads.this.isPremium = premiumPurchase != null
							&& verifyDeveloperPayload(premiumPurchase);
					new StringBuilder("User is ")
							.append(acti_rmv_ads.this.isPremium ? "PREMIUM"
									: "NOT PREMIUM");
					// Only true is stored, so a query that finds no purchase leaves an earlier
					// stored true in place.
					if (acti_rmv_ads.this.isPremium)
						acti_rmv_ads.this.prefs
								.edit()
								.putBoolean(
										"key_ip",
										acti_rmv_ads.this.isPremium)
								.commit();
					// Detaching the click listener as well as hiding the button means no second
					// purchase flow can start from it.
					if (acti_rmv_ads.this.removeAdButton != null)
						if (acti_rmv_ads.this.isPremium) {
							acti_rmv_ads.this.removeAdButton
									.setOnClickListener(null);
							acti_rmv_ads.this.removeAdButton
									.setVisibility(View.GONE);
						}
					// The dialog appears every time a query finds the purchase, including queries
					// started by receivedBroadcast.
					if (acti_rmv_ads.this.isPremium) {
						final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
								acti_rmv_ads.this);
						dialogBuilder.setMessage(R.string.thank);
						dialogBuilder.setNeutralButton(
								acti_rmv_ads.this.getString(android.R.string.ok),
								null);
						dialogBuilder.create().show();
					}
				}
			}
		}
	};

	// Callback for when a purchase is finished
	private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public final void onIabPurchaseFinished(
				final IabResult result,
				final Purchase purchase) {
			new StringBuilder("Purchase finished: ").append(result)
					.append(", purchase: ").append(purchase);
			if (acti_rmv_ads.this.billingHelper != null) {
				if (result.isFailure())
					new StringBuilder("Error purchasing: ").append(result);
				else {
					// The return value is not used; a successful purchase of any SKU other than
					// "premiumuser" leaves all state unchanged.
					verifyDeveloperPayload(purchase);
					if (purchase.getSku().equals("premiumuser")) {
						acti_rmv_ads.this.isPremium = true;
						acti_rmv_ads.this.prefs
								.edit()
								.putBoolean(
										"key_ip",
										acti_rmv_ads.this.isPremium)
								.commit();
						if (acti_rmv_ads.this.removeAdButton != null)
							if (acti_rmv_ads.this.isPremium) {
								acti_rmv_ads.this.removeAdButton
										.setOnClickListener(null);
								acti_rmv_ads.this.removeAdButton
										.setVisibility(View.GONE);
							}
						final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
								acti_rmv_ads.this);
						dialogBuilder.setMessage(R.string.thank);
						dialogBuilder.setNeutralButton(
								acti_rmv_ads.this.getString(android.R.string.ok),
								null);
						dialogBuilder.create().show();
					}
				}
			}
		}
	};

	// Reads the developer payload; every purchase is accepted
	private static boolean verifyDeveloperPayload(final Purchase purchase) {
		purchase.getDeveloperPayload();
		return true;
	}

	@Override
	protected void onActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent data) {
		new StringBuilder("onActivityResult(").append(requestCode).append(",")
				.append(resultCode).append(",").append(data);
		// The helper consumes results for its own purchase flow (request code 10001) and returns
		// false for others, which then reach the superclass; once the helper is null, no result is
		// forwarded.
		if (this.billingHelper != null)
			if (!this.billingHelper.handleActivityResult(
					requestCode,
					resultCode,
					data))
				super.onActivityResult(
						requestCode,
						resultCode,
						data);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Preferences are read before super.onCreate so that setTheme is applied before the layout
		// is inflated.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean blacktheme = prefs.getBoolean(abyutils.key_black_theme, false);
		if (blacktheme)
			setTheme(R.style.BlackTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rmvad);
		setTitle(getString(R.string.rmvad));
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.removeAdButton = findViewById(R.id.btn_rmv_ad);
		this.isPremium = this.prefs.getBoolean(
				"key_ip",
				false);

		// Premium users leave immediately, and no helper or receiver is created, so onDestroy
		// finds both null.
		if (this.isPremium) {
			this.removeAdButton.setVisibility(View.GONE);
			finish();

		} else {
			final ImageView imageView = findViewById(R.id.help_img);
			// The help image's background must be an AnimationDrawable, or this cast throws.
			final AnimationDrawable frameAnimation = (AnimationDrawable) imageView
					.getBackground();
			frameAnimation.start();

	// ========================= MAKE AN EVENT WITH REMOVE AD BUTTON ========================== //

			this.removeAdButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								// Request code 10001 brings the result back through
								// onActivityResult with an empty payload. If setup has not
								// finished or another flow is running, the exception is caught and
								// the click has no effect.
								acti_rmv_ads.this.billingHelper
										.launchPurchaseFlow(
												acti_rmv_ads.this,
												"premiumuser",
												10001,
												acti_rmv_ads.this.purchaseListener,
												"");
							} catch (final IabHelper.IabAsyncInProgressException e) {
							} catch (final Exception e) {
								e.printStackTrace();
							}
						}
					});

			// Base64-encoded public key of the app's billing setup
			this.billingHelper = new IabHelper(
					this,
					"YOUR_BASE64_ENCODED_PUBLIC_KEY");

			this.billingHelper.enableDebugLogging(false);
			// =============================== CALL THE LISTENER ========================== //
			this.billingHelper
							.startSetup(new IabHelper.OnIabSetupFinishedListener() {
								@Override
								public final void onIabSetupFinished(
										final IabResult result) {
									// The receiver and inventory query are set up only after a
									// successful setup, and only while the helper still exists.
									// After a failed setup the button stays visible, but no
									// receiver is registered.
									if (!result.isSuccess())
										new StringBuilder(
												"Problem setting up in-app billing: ")
												.append(result);
									else if (acti_rmv_ads.this.billingHelper != null) {
										acti_rmv_ads.this.broadcastReceiver = new IabBroadcastReceiver(
												acti_rmv_ads.this);
										final IntentFilter broadcastFilter = new IntentFilter(
												"com.android.vending.billing.PURCHASES_UPDATED");
										// Stays registered until onDestroy, where the non-null
										// field is unregistered.
										acti_rmv_ads.this.registerReceiver(
												acti_rmv_ads.this.broadcastReceiver,
												broadcastFilter);
										try {
											acti_rmv_ads.this.billingHelper
													.queryInventoryAsync(acti_rmv_ads.this.inventoryListener);
										} catch (final IabHelper.IabAsyncInProgressException e) {
										}
									}
								}
							});

			// On KitKat and later the status bar is made translucent. The content view is then
			// padded by the top inset (excluding the action bar), the right inset and the bottom
			// inset, so it does not sit under the system bars.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				try {
					getWindow()
							.setFlags(
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					this.tintManager = new SystemBarTintManager(this);
					this.tintManager.setStatusBarTintEnabled(true);
					this.tintManager.setNavigationBarTintEnabled(true);
					final SystemBarTintManager.SystemBarConfig config = this.tintManager
							.getConfig();
					final View content = this
							.findViewById(android.R.id.content);
					content.setPadding(
							0,
							config.getPixelInsetTop(false),
							config.getPixelInsetRight(),
							config.getPixelInsetBottom());
				} catch (final Exception e) {
					e.printStackTrace();
				}
			// Both colors fall back to colorPrimary when nothing is stored.
			int primarycolor = this.prefs.getInt(
					getString(R.string.key_primarycolor),
					ContextCompat.getColor(this,
							R.color.colorPrimary));
			int accentcolor = this.prefs.getInt(
					getString(R.string.key_secondarycolor),
					ContextCompat.getColor(this,
							R.color.colorPrimary));

			// Publishes the colors to the application class so other screens can read them.
			MyApplication.setPrimaryColor(primarycolor);
			MyApplication.setSecondaryColor(accentcolor);

			final ColorDrawable colorDrawable = new ColorDrawable(primarycolor);
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				getSupportActionBar().setElevation(0);

			// tintManager is only assigned on KitKat and later, and only if no exception occurs
			// before its creation. The status-bar tint is the primary color darkened by a factor
			// of 0.2.
			if (this.tintManager != null)
				this.tintManager
						.setTintColor(colorUtils
								.darken(
										primarycolor,
										0.2));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver exists only after a successful setup, so this check avoids unregistering
		// one that was never registered.
		if (this.broadcastReceiver != null)
			unregisterReceiver(this.broadcastReceiver);
		try {
			if (this.billingHelper != null) {
				// The helper is disposed once any pending async work finishes. Nulling the field
				// makes late listener callbacks return early.
				this.billingHelper.disposeWhenFinished();
				this.billingHelper = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The Up button finishes with RESULT_OK and a fixed "result" extra for the calling
				// screen.
				final Intent returnIntent = new Intent();
				returnIntent.putExtra(
						"result",
						"hihi");
				setResult(RESULT_OK, returnIntent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void receivedBroadcast() {
		try {
			// Called by IabBroadcastReceiver when purchases change, so inventoryListener re-checks
			// ownership. If a query is already running, the exception is swallowed and this
			// refresh is skipped.
			this.billingHelper.queryInventoryAsync(this.inventoryListener);
		} catch (final IabHelper.IabAsyncInProgressException e) {
		}
	}
}
