/*
 * Gets the country code of the application-wide locale, starting from an activity.
 */
package com.lantador.utils;

import android.app.Activity;

public class LocaleUtil {

    public static String getLocal(Activity activity){
        // The country is empty when the locale names only a language.
        return activity.getApplicationContext().getResources().getConfiguration().locale.getCountry();
    }

}
