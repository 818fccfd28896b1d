/*
 * Connects Google Play Billing to native game code. Static methods called from the native side
 * connect a BillingClient, query one-time product prices, start purchases, track owned purchases
 * and consume them, and each result goes back through native methods such as setPurchaseStatus and
 * setProductPrice. State is shared through static fields: the client, a cache of product details,
 * purchases waiting to be consumed, and purchases whose consumption is in flight, both keyed by
 * purchase token. startPurchase opens this class as a separate Activity whose onCreate launches
 * the billing flow, and the purchases listener closes that Activity when a result arrives.
 */
package com.ixvetor.util;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ixvetor.myteam2k26v2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import strings.StringDecoder;

public class vcgooglebilling extends Activity
{
    static { StringDecoder.initStaticFields(vcgooglebilling.class, 20); }

    /**
     * Purchases whose consumeAsync request has been sent but not yet answered, keyed by purchase
     * token; processPurchases skips these tokens so they are not queued for consumption again
     * while pending.
     */
    private static final Map<String, com.android.billingclient.api.Purchase> mPurchaseConsumptionInProcess = new HashMap();
    /**
     * Purchased items not yet consumed, keyed by purchase token; processPurchases fills it,
     * checkPurchase reads it, and consumePurchase and consumeResponseListener remove entries.
     */
    private static final Map<String, com.android.billingclient.api.Purchase> mConsumablePurchases = new HashMap();
    /**
     * Stays null until the first successful price query, and startPurchase returns -1 until then;
     * later queries merge into it by product id.
     */
    private static List<ProductDetails> mProductDetailsList = null;

    /**
     * The purchase Activity now showing; onCreate sets it, and onDestroy or the purchases listener
     * clears it.
     */
    private static Activity mBillingActivity;
    private static NativeActivity mGameActivity;
    private static final String TAG = null;
    private static BillingClient mBillingClient;
    private static String mUserId;
    /**
     * True while the last status sent was 1 or 2; while it is set, a price query does not replace
     * cached details of products already in the list.
     */
    private static boolean mHasPurchaseWorking = false;

    /**
     * Each constant holds 0, so every place that passes GOOGLE_PURCHASE_STATUS_IDLE sends status
     * 0; other statuses are passed as the literals 1 to 4.
     */
    private static final int GOOGLE_PURCHASE_STATUS_IDLE              = 0;
    private static final int GOOGLE_PURCHASE_STATUS_PURCHASED         = 0;
    private static final int GOOGLE_PURCHASE_STATUS_RUNNING           = 0;
    private static final int GOOGLE_PURCHASE_STATUS_CANCELLED         = 0;
    private static final int GOOGLE_PURCHASE_STATUS_FAILED            = 0;

    /**
     * Implemented in the native library loaded at the end of the class; these hand prices, consume
     * details, waiting purchases and status codes to the game.
     */
    public static native void   setProductPrice(int i, String productId, String price);
    public static native void   consumeCallback(String productId, float price, String priceCurrencyCode, int consumedTimes);
    public static native void   checkPurchaseResult(int state, String productId, String orderId, String packageName);
    public static native void   setPurchaseStatus(int state);
    public static native String getUserIdCrc();

    /**
     * Receives the result of every purchase flow the client launches; it first finishes the
     * purchase Activity, then turns the response code into a status.
     */
    private static PurchasesUpdatedListener purchasesUpdatedListenr = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases)
        {
            if(billingResult == null)
                return;

            if( mBillingActivity != null )
            {
                mBillingActivity.finish();
                mBillingActivity = null;
            }

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            switch(responseCode)
            {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    notifyPurchaseStatus(4);
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    notifyPurchaseStatus(4);
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    notifyPurchaseStatus(4);
                    // Reconnects only if the client is not ready; a completed connection reaches
                    // onBillingSetupFinished, which queries purchases again.
                    if (!mBillingClient.isReady())
                        mBillingClient.startConnection(billingClientStatListener);
                    break;
                case BillingClient.BillingResponseCode.OK:
                    if( purchases == null || purchases.size() == 0)
                    {
                        notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
                        break;
                    }

                    // Status 1 is sent only when at least one purchase was newly recorded; if none
                    // was, no status is sent for this result.
                    int n = processPurchases(purchases);
                    if (n > 0)
                        notifyPurchaseStatus(1);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    notifyPurchaseStatus(3);
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    notifyPurchaseStatus(4);
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    notifyPurchaseStatus(4);
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    notifyPurchaseStatus(4);
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    notifyPurchaseStatus(4);
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    notifyPurchaseStatus(4);
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    // Any purchases passed in are recorded first; status 1 is then sent if
                    // anything is waiting to be consumed, including purchases recorded by earlier
                    // calls.
                    if( purchases != null && purchases.size() > 0)
                        processPurchases(purchases);
                    if( mConsumablePurchases.size() > 0)
                        notifyPurchaseStatus(1);
                    else
                        notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    notifyPurchaseStatus(4);
                    break;
                default:
                    notifyPurchaseStatus(4);
                    break;

            }
        }
    };

    private static BillingClientStateListener billingClientStatListener = new BillingClientStateListener()
    {
        // Does nothing; the next call that finds the client not ready starts a new connection
        // through connectBillingSystem.
        @Override
        public void onBillingServiceDisconnected()
        {

        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult)
        {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            // Querying purchases once setup succeeds brings unconsumed items from earlier sessions
            // into mConsumablePurchases.
            if( responseCode == BillingClient.BillingResponseCode.OK )
                queryPurchases();
        }
    };

    /**
     * Answer to queryPurchases: sends 1 if any purchase waits for consumption after processing, 0
     * if none, and 4 on any response other than OK.
     */
    private static PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list)
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list != null && list.size() > 0) {
                    processPurchases(list);
                    if (mConsumablePurchases.size() > 0)
                        notifyPurchaseStatus(1);
                    else
                        notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
                }
                else
                    notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
            } else
                notifyPurchaseStatus(4);
        }
    };

    private static ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener()
    {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
        {
            // Every path ends with a setProductPrice call that sends this value as both id and
            // price, after any real entries: at index 0 on failure, or just past the last product
            // on success.
            String indicatorDetailName = StringDecoder.decode(5982);

            if (billingResult == null)
            {
                setProductPrice(0, indicatorDetailName, indicatorDetailName);
                return;
            }

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            switch (responseCode)
            {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.OK:
                {
                    if (queryProductDetailsResult.getProductDetailsList() == null) {
                        setProductPrice(0, indicatorDetailName, indicatorDetailName);
                        break;
                    }

                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                    // The first successful answer seeds the cache; later answers are merged by
                    // product id, so the cache can hold products from several queries.
                    if( mProductDetailsList == null )
                    {
                        mProductDetailsList = new ArrayList();
                        mProductDetailsList.addAll(productDetailsList);
                    }
                    else
                    {
                        // For each returned product, a cached entry with the same id is replaced
                        // unless a purchase is running, and an unknown id is appended. Example:
                        // cache [a, b] and answer [b', c] give [a, b', c] with no purchase
                        // running, and [a, b, c] while one is running.
                        for( ProductDetails curProduct : productDetailsList )
                        {
                            String prodId = curProduct.getProductId();
                            int k = -1;

                            Iterator it = mProductDetailsList.iterator();
                            while( it.hasNext() )
                            {
                                ProductDetails prevProd = (ProductDetails)it.next();

                                if( prodId.equals(prevProd.getProductId()) )
                                {
                                    // Setting k marks the product as found, so it is not appended
                                    // even when replacement is skipped.
                                    k = mProductDetailsList.indexOf(prevProd);

                                    if( !mHasPurchaseWorking )
                                        mProductDetailsList.set(k, curProduct);
                                    break;
                                }
                            }

                            if( k == -1 )
                                mProductDetailsList.add(curProduct);
                        }

                    }

                    // Prices are sent in the order of this answer, not of the cache, with indexes
                    // counting from 0.
                    int i = 0;

                    for (ProductDetails productDetails : productDetailsList)
                    {
                        setProductPrice(i, productDetails.getProductId(), productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        ++i;
                    }

                    setProductPrice(i, indicatorDetailName, indicatorDetailName);
                }
                break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;
                default:
                    setProductPrice(0, indicatorDetailName, indicatorDetailName);
                    break;

            }
        }
    };

    /**
     * Removes the token from both maps whatever the result, then sends 0 on OK and 4 otherwise;
     * after a failure the purchase comes back only if a later purchase query records it again.
     */
    private static ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener()
    {

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
        {
            mConsumablePurchases.remove(purchaseToken);
            mPurchaseConsumptionInProcess.remove(purchaseToken);

            if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
                notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
            else
                notifyPurchaseStatus(4);
        }
    };

    private static native boolean attach();

    private static native void detach();


    private static void logAcknowledgementStatus(List<com.android.billingclient.api.Purchase> list)
    {
    }

    /**
     * Stores the game activity that connectBillingSystem, startPurchase and increaseConsumedTimes
     * use as context, attaches native code, then sends status 0.
     */
    public static void initialize(NativeActivity gameActivity)
    {
        mGameActivity = gameActivity;
        attach();
        notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
    }

    /**
     * Detaches native code first, then ends the connection and clears the client, caches and
     * activity; a later connectBillingSystem builds a new client.
     */
    public static void deinitalize()
    {
        detach();
        disconnectBillingSystem();
        mGameActivity = null;
    }

    /**
     * Codes in use: 0 idle or done, 1 purchases waiting to be consumed, 2 purchase or purchase
     * query started, 3 user cancelled, 4 failure or not connected. Only 1 and 2 set
     * mHasPurchaseWorking.
     */
    protected static void notifyPurchaseStatus(int i)
    {
        setPurchaseStatus(i);
        mHasPurchaseWorking = (i == 1 || i == 2);
    }

    /**
     * Runs when startPurchase starts this Activity: finds the product id from the intent extras in
     * the cache and launches the billing flow over this Activity. Any exception, such as missing
     * extras or a null cache, sets status 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.billing_layout);

            // Set before launchBillingFlow, which shows the purchase screen over it; the purchases
            // listener finishes it later.
            mBillingActivity = this;

            Bundle extras = getIntent().getExtras();
            String productId = (String) extras.getSerializable(StringDecoder.decode(5338));
            ProductDetails curProduct = null;
            Iterator it = mProductDetailsList.iterator();

            while (it.hasNext())
            {
                ProductDetails prevProd = (ProductDetails) it.next();

                // A product missing from the cache leaves curProduct null, and launchBillingFlow
                // then sends status 4.
                if (productId.equals(prevProd.getProductId()) == true)
                {
                    curProduct = prevProd;
                    break;
                }
            }

            launchBillingFlow(curProduct);
        }//end try
        catch(Exception e)
        {
            notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Cleared so the purchases listener does not finish an Activity that is already gone.
            mBillingActivity = null;
            super.onDestroy();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Builds the client once, with pending purchases enabled for one-time products and the
     * purchases listener attached, then connects only if not ready. Callers that find the client
     * not ready call this and return an error code instead of waiting.
     */
    public static void connectBillingSystem()
    {
        if (mBillingClient == null)
        {
            PendingPurchasesParams pendingPurchasesParam = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
            mBillingClient = BillingClient.newBuilder(mGameActivity).setListener(purchasesUpdatedListenr).enablePendingPurchases(pendingPurchasesParam).build();
        }

        if (!mBillingClient.isReady())
            mBillingClient.startConnection(billingClientStatListener);
    }

    /**
     * Returns -1 with no client, -2 when not ready (a connection is started, so the caller can
     * retry), and 0 once the request is sent; prices arrive later in
     * productDetailsResponseListener.
     */
    public static int queryProductPrices(String[] productIds)
    {
        if ( mBillingClient == null)
            return -1;

        if (!mBillingClient.isReady())
        {
            connectBillingSystem();
            return -2;
        }

        HashSet<String> foundProductIds = new HashSet<String>();
        ArrayList<QueryProductDetailsParams.Product> prodList = new ArrayList<QueryProductDetailsParams.Product>();

        for (String productId : productIds)
        {
            // Empty and repeated ids are skipped: ids a, empty, a, b query only a and b.
            if (productId.isEmpty() || foundProductIds.contains(productId))
                continue;

            foundProductIds.add(productId);
            prodList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(StringDecoder.decode(5335)).build());
        }

        foundProductIds.clear();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(prodList).build();
        mBillingClient.queryProductDetailsAsync(params, productDetailsResponseListener);

        return 0;
    }

    /**
     * Sends status 2 before the asynchronous query, and purchasesResponseListener replaces it with
     * 0, 1 or 4. If not ready, it only starts connecting; onBillingSetupFinished calls this method
     * again once connected.
     */
    public static void queryPurchases()
    {
        if( mBillingClient == null )
            return;

        if (!mBillingClient.isReady())
        {
            connectBillingSystem();
            return;
        }

        notifyPurchaseStatus(2);

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(StringDecoder.decode(5336)).build();
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    /**
     * Returns how many purchases were newly recorded. Example: t1 in state 1, t2 in state 1 with
     * consumption in flight, and t3 in state 2 already waiting give count 1: t1 is added, t3
     * removed, t2 left alone.
     */
    private static int processPurchases(List<com.android.billingclient.api.Purchase> list)
    {
        int count = 0;
        if( list == null || list.size() <= 0 )
            return count;

        logAcknowledgementStatus(list);
        for(com.android.billingclient.api.Purchase purchase : list )
        {
            String purchaseToken = purchase.getPurchaseToken();

            // State 1 is the billing library's PURCHASED state; pending purchases fall through to
            // the removal branch.
            if(purchase.getPurchaseState() == 1 && mPurchaseConsumptionInProcess.containsKey(purchaseToken) == false)
            {
                mConsumablePurchases.put(purchaseToken, purchase);
                ++count;
            }
            else if(mConsumablePurchases.containsKey(purchaseToken))
            {
                mConsumablePurchases.remove(purchaseToken);
            }
        }
        return count;
    }

    /**
     * Returns 2 when not ready (after starting a connection), 4 when the product is missing or has
     * no one-time offer, and otherwise the launch response code.
     */
    private static int launchBillingFlow(ProductDetails productDetails)
    {
        if (mBillingClient.isReady() == false)
        {
            notifyPurchaseStatus(4);
            connectBillingSystem();
            return 2;
        }

        if (productDetails == null || !(productDetails.getOneTimePurchaseOfferDetailsList() != null && !productDetails.getOneTimePurchaseOfferDetailsList().isEmpty()))
        {
            notifyPurchaseStatus(4);
            return 4;
        }

        // Only the first one-time offer of the product is used.
        String offerToken = productDetails.getOneTimePurchaseOfferDetailsList().get(0).getOfferToken();
        Object productDetailsParamsList = List.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build());
        // The account id sent with the purchase is the value returned by the native getUserIdCrc.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList((List<BillingFlowParams.ProductDetailsParams>) productDetailsParamsList).setObfuscatedAccountId(getUserIdCrc()).build();
        BillingResult billingResult = mBillingClient.launchBillingFlow(mBillingActivity, billingFlowParams);

        // OK here only means the purchase screen opened; the outcome arrives later in the
        // purchases listener.
        if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK )
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                notifyPurchaseStatus(3);
            else
                notifyPurchaseStatus(4);
        }

        return billingResult.getResponseCode();
    }

    /**
     * Returns -1 before any prices are cached, -2 with no client, -3 when not ready (a connection
     * is started), -4 for an unknown product, and 0 otherwise, even if the Activity failed to
     * start; in that case status goes back to 0.
     */
    public static int startPurchase(String productId)
    {
        if ( mProductDetailsList == null)
            return -1;

        if( mBillingClient == null )
            return -2;

        if (!mBillingClient.isReady())
        {
            connectBillingSystem();
            return -3;
        }

        ProductDetails curProduct = null;
        Iterator it = mProductDetailsList.iterator();

        while( it.hasNext() )
        {
            ProductDetails prevProd = (ProductDetails)it.next();

            if( productId.equals(prevProd.getProductId()) == true )
            {
                curProduct = prevProd;
                break;
            }
        }

        if (curProduct == null)
            return -4;

        try
        {
            notifyPurchaseStatus(2);
            Intent intent = new Intent(mGameActivity, vcgooglebilling.class);
            Bundle extras = new Bundle();
            extras.putSerializable(StringDecoder.decode(5337), productId);
            intent.putExtras(extras);
            mGameActivity.startActivity(intent);
        }
        catch (Exception e)
        {
            notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
        }

        return 0;
    }

    /**
     * Returns -1 with no client, -2 when not ready, -3 if the token is not waiting, -4 if its
     * consumption is already in flight, and 0 once the request is sent. If the product is cached,
     * its price and a per-user count are reported through consumeCallback first; exceptions there
     * are ignored so consumption still goes ahead.
     */
    public static int consumePurchase( String productId, String purchaseToken )
    {
        if(mBillingClient == null)
            return -1;

        if( !mBillingClient.isReady())
        {
            connectBillingSystem();
            return -2;
        }

        com.android.billingclient.api.Purchase consumePurchase = mConsumablePurchases.get(purchaseToken);

        if( consumePurchase == null )
            return -3;

        if( mPurchaseConsumptionInProcess.get(purchaseToken) != null )
            return -4;

        if( mProductDetailsList != null )
        {
            try
            {
                for (ProductDetails prod : mProductDetailsList)
                {
                    if (productId.equals(prod.getProductId()) == true)
                    {
                        ProductDetails.OneTimePurchaseOfferDetails purchaseOfferDetails = prod.getOneTimePurchaseOfferDetails();
                        // Prices come in micros: 1990000 gives 1.99.
                        float price = (float) purchaseOfferDetails.getPriceAmountMicros() / 1000000.0f;
                        int consumedTimes = increaseConsumedTimes();

                        consumeCallback(productId, price, purchaseOfferDetails.getPriceCurrencyCode(), consumedTimes);
                        break;
                    }
                }
            }//end try
            catch (Exception e)
            {

            }
        }

        // Moving the token to the in-flight map before the asynchronous call keeps
        // processPurchases from recording it again, and a second call for the same token returns
        // -3 until the purchase is recorded again.
        mConsumablePurchases.remove(purchaseToken);
        mPurchaseConsumptionInProcess.put(purchaseToken, consumePurchase);
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(consumePurchase.getPurchaseToken()).build(), consumeResponseListener);
        return 0;
    }

    /**
     * Keeps a per-user count in private shared preferences, keyed by a name built around the
     * native getUserIdCrc value, and returns the stored value plus 1: a stored 4 gives 5. A null
     * context or any exception returns 0.
     */
    private static int increaseConsumedTimes()
    {
        String nameConsumeTimes = StringDecoder.decode(5332);
        int consumedTimes = 0;

        try {
            Context context = mGameActivity.getApplicationContext();

            if (context == null)
                return 0;

            String preName = StringDecoder.decode(5333);
            String userUid = nameConsumeTimes + getUserIdCrc() + StringDecoder.decode(5334);
            SharedPreferences sharedPrefs = context.getSharedPreferences(preName, Context.MODE_PRIVATE);
            consumedTimes = sharedPrefs.getInt(userUid, 0) + 1;
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(userUid, consumedTimes);
            editor.apply();
        } //end try
        catch (Exception e)
        {
            return 0;
        }
        return consumedTimes;
    }

    /**
     * With a product id, reports the first waiting purchase that matches, with state 0, and
     * returns 1, or 0 if none match. With an empty id, reports every waiting purchase with its
     * 0-based position as the state and returns the count. Reported purchases stay in the map, and
     * the token goes in the third argument.
     */
    public static int checkPurchase( String productId)
    {
        int result = 0;

        if ( mConsumablePurchases.size() == 0 )
            return 0;

        if (productId.length() > 0)
        {
            for (final com.android.billingclient.api.Purchase purchase : mConsumablePurchases.values())
            {
                // Only the first product of each purchase is compared.
                String checkingProductID = purchase.getProducts().get(0);
                if (productId.equals(checkingProductID))
                {
                    checkPurchaseResult(result, purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getPackageName());
                    return 1;
                }
            }
        }
        else
        {
            for (final com.android.billingclient.api.Purchase purchase : mConsumablePurchases.values())
            {
                checkPurchaseResult(result, purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getPackageName());
                ++result;
            }
        }

        return result;
    }

    /**
     * After this, queryProductPrices and consumePurchase return -1 until connectBillingSystem
     * runs, and startPurchase returns -1 until prices are queried again.
     */
    public static void disconnectBillingSystem()
    {
        if( mBillingClient != null )
        {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        mPurchaseConsumptionInProcess.clear();
        mConsumablePurchases.clear();
        mProductDetailsList = null;
    }

    static  { System.loadLibrary(StringDecoder.decode(5331)); }
}//end class
