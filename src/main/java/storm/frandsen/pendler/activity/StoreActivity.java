/*
 * Sells the ad-free subscription and accepts a redeem code. loadData queries the subscription's
 * details through the billing client held by PendlerPalApplication and routes the result to
 * m_Handler with a code: 0 for loaded, 1 for loaded with no-ads already set, 2 for failure.
 * m_Handler stores the details and shows the price. buySubscription can only start the purchase
 * flow once those details are stored. Purchase results reach the listener registered in onCreate,
 * where PURCHASED items are acknowledged and success is recorded in shared preferences as
 * PREF_KEY_NO_ADS. A matching redeem code records PREF_KEY_REDEEM instead.
 */
package storm.frandsen.pendler.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.INextListener;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;

public class StoreActivity extends BaseActivity
{
    /**
     * Null until m_Handler receives what 0 or 1; until then buySubscription shows the failure
     * dialog.
     */
    private SkuDetails m_SkuDetails;
    private Button m_ButtonRemoveAds;
    private TextView m_TextPriceInfo;
    private EditText m_EditRedeem;
    private ImageView m_ImageUpgrade;
    private Button m_ButtonRedeem;

    /**
     * Created during activity construction, so handleMessage runs on the UI thread even though
     * loadData's results are sent from a callback. Any what other than 0 or 1 (loadData sends 2)
     * means the details could not be loaded.
     */
    private Handler m_Handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if ((msg.what == 0) || (msg.what == 1))
            {
                m_SkuDetails = (SkuDetails) msg.obj;

                String sku = m_SkuDetails.getSku();
                // Billing prices are in micros: 29,000,000 micros becomes 29.0, formatted with the
                // default locale as "29.00" followed by the currency code.
                float price = m_SkuDetails.getPriceAmountMicros()/1e6f;
                String currency = m_SkuDetails.getPriceCurrencyCode();
                Utils.log("SKU " + sku + " price " + price);

                String priceAsText = String.format("%.2f", price/1) + " " + currency;
                // String.replace substitutes every "X" in the resource text with the formatted
                // price.
                String info = getString(R.string.text_info_price).replace("X",priceAsText);
                m_TextPriceInfo.setText(info);

                // what 1 means the no-ads preference was already set when the details arrived.
                if (msg.what == 1)
                    makeOKDialog(getString(R.string.text_got_subscription));
            }
            else
            {
                makeOKDialog(getString(R.string.text_failed));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_store);

        m_ButtonRemoveAds = (Button)findViewById(R.id.button_remove_ads);
        m_TextPriceInfo = (TextView)findViewById(R.id.text_price_info);
        m_EditRedeem = (EditText)findViewById(R.id.edit_redeem);
        m_ImageUpgrade = (ImageView)findViewById(R.id.image_upgrade);
        m_ButtonRedeem = (Button)findViewById(R.id.button_redeem);

        // Input is capped at 8 characters.
        m_EditRedeem.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});

        m_ButtonRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                buySubscription();
            }
        });

        PendlerPalApplication.logScreen(this,"Store");

        if (Utils.getTheme(this) == GlobalConstants.THEME_NIGHT)
            m_ImageUpgrade.setImageResource(R.drawable.upgrade_dark);
        else
            m_ImageUpgrade.setImageResource(R.drawable.upgrade);

        m_EditRedeem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Utils.log("DDD " + actionId);
                // Done triggers the same check as the redeem button. Returning false leaves the
                // editor's own Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    redeem();
                }
                return false;
            }
        });

        m_ButtonRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                redeem();
            }
        });

        // The application object holds the billing client. This listener receives the outcome of
        // launchBillingFlow from buySubscription.
        PendlerPalApplication application = (PendlerPalApplication)this.getApplication();
        application.setBillingListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Utils.log("CODE " + billingResult.getResponseCode() + " MESSAGE " + billingResult.getDebugMessage());
                // OK with a list acknowledges each purchase, and OK with a null list sets no-ads
                // directly. Any other code shows the failed-purchase dialog; this path calls
                // makeOKDialog directly, while the null-list path posts it with runOnUiThread.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (purchases != null)
                    {
                        for (Purchase p : purchases)
                        {
                            Utils.log("Purchase is returned - now try to acknowledge");
                            handlePurchase(p);
                        }
                    }
                    else
                    {
                        Utils.log("Purchase list is null - Ignore acknowledge purchase");
                        UtilsSharedPreferences p = new UtilsSharedPreferences(getBaseContext());
                        p.putBoolean(GlobalConstants.PREF_KEY_NO_ADS,true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                makeOKDialog(getString(R.string.text_thank_you));
                            }
                        });
                    }
                }
                else
                {
                    makeOKDialog(getString(R.string.text_failed_purchase));
                }
            }
        });

        loadData();
    }

    private void redeem()
    {
        // Hides the soft keyboard first so the result dialog or toast is not covered.
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String pincod = m_EditRedeem.getText().toString();
        // Exact, case-sensitive comparison with a fixed code. A match sets PREF_KEY_REDEEM, not
        // PREF_KEY_NO_ADS.
        if (pincod.equals("XXXXXXXX"))
        {
            UtilsSharedPreferences p = new UtilsSharedPreferences(getBaseContext());
            p.putBoolean(GlobalConstants.PREF_KEY_REDEEM,true);
            makeOKDialog(getString(R.string.text_thank_you));
        }
        else
        {
            Toast.makeText(this,getString(R.string.text_bad_redeem),Toast.LENGTH_SHORT).show();
        }
    }

    private void handlePurchase(Purchase purchase)
    {
        // Only PURCHASED items are handled; every other state is only logged, and nothing is
        // stored for it.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                PendlerPalApplication application = (PendlerPalApplication)this.getApplication();
                // Acknowledgement is asynchronous, so no-ads is stored only after an OK response.
                // Both result dialogs are posted with runOnUiThread. An already acknowledged
                // purchase stores nothing here.
                application.getBillingClient().acknowledgePurchase(acknowledgePurchaseParams,new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            UtilsSharedPreferences p = new UtilsSharedPreferences(getBaseContext());
                            p.putBoolean(GlobalConstants.PREF_KEY_NO_ADS,true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    makeOKDialog(getString(R.string.text_thank_you));
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    makeOKDialog(getString(R.string.text_failed_purchase));
                                }
                            });
                        }
                    }
                });
            }
            else
            {
                Utils.log("Acknowledge ignored because purchase is acknowledge is: "+purchase.isAcknowledged());
            }
        }
        else
        {
            Utils.log("Acknowledge ignored because purchase is: "+purchase.getPurchaseState());
        }
    }

    private void buySubscription()
    {
        if (m_SkuDetails!= null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(m_SkuDetails)
                    .build();
            PendlerPalApplication application = (PendlerPalApplication) this.getApplication();
            // The launch result is not checked here; the outcome arrives later in the listener set
            // in onCreate.
            application.getBillingClient().launchBillingFlow(this, flowParams);
        }
        else
        {
            makeOKDialog(getString(R.string.text_failed));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-runs BaseActivity setup on every resume.
        init("Store");
    }

    private void loadData()
    {
        // The background thread only issues the asynchronous query; the result comes back through
        // the listener below.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    ArrayList<String> skuList = new ArrayList<String> ();
                    skuList.add("dk.pendlerpal.noads.one.month");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // One subscription product id, queried as type SUBS.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                    PendlerPalApplication application = (PendlerPalApplication)StoreActivity.this.getApplication();
                    application.getBillingClient().querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            Utils.log("After " + billingResult.getResponseCode());
                            // Needs an OK code and at least one entry. Only the first entry is
                            // used; otherwise code 2 produces the failure dialog.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size()>0)
                            {
                                final SkuDetails skuDetails = skuDetailsList.get(0);

                                // The no-ads preference is read only after hasPremium calls
                                // next(), and it selects code 1 or 0.
                                hasPremium(new INextListener() {
                                    @Override
                                    public void next() {
                                        Utils.log("NEXT");
                                        UtilsSharedPreferences p = new UtilsSharedPreferences(getBaseContext());
                                        boolean hasNoAds = p.getBoolean(GlobalConstants.PREF_KEY_NO_ADS,false);

                                        Message message = Message.obtain();
                                        message.what = (hasNoAds)?1:0;
                                        message.obj = skuDetails;
                                        // Hands the details to m_Handler, which updates the views
                                        // on the UI thread.
                                        m_Handler.sendMessage(message);
                                    }
                                });
                            }
                            else
                                m_Handler.sendEmptyMessage(2);
                        }
                    });

                }
                catch (Exception e)
                {
                    // An exception is only logged, so no message is sent and the price text stays
                    // unchanged.
                    Utils.log(e.getMessage());
                }
            }
        };
        t.start();
    }
}
