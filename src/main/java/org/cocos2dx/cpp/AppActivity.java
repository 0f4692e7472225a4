/*
 * Hosts the game: it loads the native library when the class loads, builds one billing wrapper in
 * onCreate and closes it in onDestroy, and offers static entry points that forward the game's
 * billing calls to that shared wrapper. Both static fields are set only in onCreate, so every
 * static billing call needs an activity to have been created first. purchase also passes the last
 * created activity, which the billing flow is launched from.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * The game's activity. It loads the game's native library and owns the billing wrapper; the game
 * reaches the wrapper through the static calls below and receives purchase results in Callback.
 */
public class AppActivity extends Activity {

    static {
        // Runs once, when the class is first loaded, so the native Callback can be resolved before
        // any activity method runs.
        System.loadLibrary("il2cpp");
    }

    /**
     * Set to the newest created activity and never cleared, so purchase always launches from the
     * last one created.
     */
    private static AppActivity activity;
    static BillingClientWrapper billingClientWrapper;

    /**
     * Purchase results for the game: 100 with sku, token and account id; 101 with reason and "".
     */
    public static native void Callback(int code, String... args);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        billingClientWrapper = new BillingClientWrapper();
        billingClientWrapper.init(this);
    }

    @Override
    protected void onDestroy() {
        billingClientWrapper.destroy();
        super.onDestroy();
    }

    /**
     * True when the app's own process is in the foreground.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the entry named after the package decides the answer; if no entry matches, the
            // result is false.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static void addSKU(String sku) {
        billingClientWrapper.addSKU(sku);
    }

    public static void querySkuDetails() {
        billingClientWrapper.querySkuDetails();
    }

    public static void purchase(String sku, String orderId) {
        billingClientWrapper.purchase(activity, sku, orderId);
    }

    public static void queryPurchases() {
        billingClientWrapper.queryPurchases();
    }

    public static void consume(String purchaseToken) {
        billingClientWrapper.consume(purchaseToken);
    }
}
