/*
 * Groups the SDK's small helpers: opening store pages, reading the payment and currency flags,
 * mapping a currency code to a region, building a sorted parameter string, and turning a view into
 * a PNG in the gallery. The store and flag methods live on a lazily created shared instance that
 * clean drops; the rest are static. The flags come from PrefsUtil, so isTWDCurrency reads false
 * until "localc" has been stored.
 */
package com.zalbezo.gp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.zalbezo.gp.api.ServerApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ZalbeZoUtil {
    private static ZalbeZoUtil instance;

    public static ZalbeZoUtil getInstance() {
        if (instance == null) {
            synchronized (ZalbeZoUtil.class) {
                if (instance == null) {
                    instance = new ZalbeZoUtil();
                }
            }
        }
        return instance;
    }

    /**
     * An empty string and null both count; whitespace such as " " does not.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Opens the package's page in the Play Store app, or on the web when the app is missing.
     */
    public void goGooglePlay(Context context, String appPkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
        // setPackage limits the intent to the Play Store app, so a device without it throws
        // ActivityNotFoundException and the catch opens the web page instead.
        intent.setPackage("com.android.vending");
        try {
            openPage(context, intent);
        } catch (ActivityNotFoundException e) {
            openPage(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPkg)));
        }
    }

    public void goOnestore(Context context) {
        // These store schemes have no fallback: when no app handles the URI,
        // ActivityNotFoundException reaches the caller.
        openPage(context, new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/product/" + context.getPackageName())));
    }

    public void goSamsung(Context context) {
        openPage(context, new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + context.getPackageName())));
    }

    private void openPage(Context context, Intent intent) {
        // Starting an activity from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK; an activity opens the page in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The server's "paymentflag", stored by ServerApi.fetchActiveInfo.
     */
    public Boolean isOpenMorePay(Context context) {
        return ServerApi.getInstance().isPaymentEnabled(context);
    }

    /**
     * The "localc" flag that ServerApi.fetchLocalCurrency stores; "1" is on.
     */
    public Boolean isTWDCurrency(Context context) {
        // PrefsUtil.get with a String default reads the key as text. Only exactly "1" is true, and
        // a missing key reads as "0", so false.
        return "1".equals(PrefsUtil.get(context, "localc", "0"));
    }

    public void setAutoLoginStatus(Context context, boolean autoLogin) {
        // Stored as a Boolean, so it must be read back with a Boolean default.
        PrefsUtil.put(context, "isAutoLogin", autoLogin);
    }

    /**
     * Drops the shared instance; the next getInstance makes a new one.
     */
    public void clean() {
        // Only the static reference is cleared; code still holding the old instance keeps using
        // it.
        instance = null;
    }

    /**
     * The region of a currency code, for example "KRW" gives "KR"; an unknown code comes back as
     * it is.
     */
    public static String getCurrencyCode(String currency) {
        // Returns the first two-letter country found among the available locales, so a code used
        // by several countries, such as EUR, gives whichever matching locale comes first.
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                // The length check skips language-only locales, whose country is empty, and
                // numeric regions such as "419". Currency.getInstance throws
                // IllegalArgumentException for a country code it doesn't support, and the catch
                // passes over those.
                if (locale.getCountry().length() == 2 && Currency.getInstance(locale).getCurrencyCode().equals(currency)) {
                    return locale.getCountry();
                }
            } catch (IllegalArgumentException e) {
                // a locale without a currency
            }
        }
        return currency;
    }

    /**
     * "key=value" pairs joined by "&", in key order.
     */
    public static String spliceParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts keys in case-sensitive String order, so {b=2, a=1} gives
        // "a=1&b=2" and "B" sorts before "a". Values go in as they are, without URL encoding, and
        // a null value appears as "null".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty string.
            return "";
        }
    }

    /**
     * Draws the view into a bitmap; a view not laid out yet is measured at its natural size.
     */
    public static Bitmap getViewBitmap(View view) {
        // A view with no size yet is measured unconstrained so it takes its wanted size, and
        // layout then gives it that width and height for draw.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // createBitmap rejects a zero width or height, so a view still zero-sized after measuring
        // yields a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes a PNG to the app's pictures folder and hands it to the media scanner, which puts it in
     * the gallery.
     */
    public static void saveImageToGallery(Activity activity, Bitmap bitmap) {
        // getExternalFilesDir returns null when shared storage isn't available; the internal files
        // directory is used in that case.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        // The millisecond timestamp gives each save a distinct name.
        File file = new File(dir, "account_" + System.currentTimeMillis() + ".png");
        try {
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The scan runs asynchronously, and the null callback means no notice comes when it
            // ends.
            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
        } catch (IOException e) {
            // A failed write is only logged; the caller gets no signal that nothing was saved.
            e.printStackTrace();
        }
    }
}
