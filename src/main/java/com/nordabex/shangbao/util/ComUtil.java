/*
 * Validation helpers for form input: each validate method tests one condition and, when it fails,
 * shows a short Toast and returns true, so callers read true as "stop here". The int overloads
 * look up the item text from string resources and pass it to the String overloads, which build the
 * message. isNullOrEmpty makes the same null-or-empty test with no message. getMetaData reads a
 * string value from the application's manifest meta-data.
 */
package com.nordabex.shangbao.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class ComUtil {
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true for null as well as for an empty string; a string of spaces counts as
     * non-empty.
     */
    public static Boolean isNullOrEmpty(String value) {
        if (value == null || value.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the resource id to its text first, so an unknown id makes getString throw instead
     * of returning a result.
     */
    public static Boolean validateChoice(Context context, String value, int resourcesId) {
        return validateChoice(context, value, context.getResources().getString(resourcesId));
    }

    /**
     * Makes the same test as validateEmpty; only the prompt differs, asking the user to pick the
     * item rather than type it.
     */
    public static Boolean validateChoice(Context context, String value, String item) {
        if (value == null || value.isEmpty()) {
            showMessage(context, "请先选择" + item + "！");
            return true;
        }
        return false;
    }

    public static Boolean validateEmpty(Context context, String value, int resourcesId) {
        return validateEmpty(context, value, context.getResources().getString(resourcesId));
    }

    public static Boolean validateEmpty(Context context, String value, String item) {
        if (value == null || value.isEmpty()) {
            showMessage(context, "请先输入" + item + "！");
            return true;
        }
        return false;
    }

    public static Boolean validateZero(Context context, Double value, int resourcesId) {
        return validateZero(context, value, context.getResources().getString(resourcesId));
    }

    public static Boolean validateZero(Context context, Double value, String item) {
        if (Parse.toDouble(0).equals(value)) {
            showMessage(context, item + "不能为零！");
            return true;
        }
        return false;
    }

    public static Boolean validateBool(Context context, Boolean condition, int resourcesId) {
        return validateBool(context, condition, context.getResources().getString(resourcesId));
    }

    /**
     * Shows the message text as given, not a prompt built around it; condition must be non-null
     * because it is unboxed.
     */
    public static Boolean validateBool(Context context, Boolean condition, String message) {
        if (condition.booleanValue()) {
            showMessage(context, message);
            return true;
        }
        return false;
    }

    public static String getMetaData(Context context, String key) {
        try {
            // Without GET_META_DATA, metaData is null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key makes getString return null. A manifest with no meta-data at all
            // leaves metaData null, and the resulting exception is caught below, so both cases
            // yield null.
            return appInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
