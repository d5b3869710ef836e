/*
 * Builds a Context whose resources use the app's language with the fixed region KW, then wraps it
 * with Calligraphy; callers use the static wrap, and the constructor only forwards its base
 * context.
 */
package com.velvaro.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ContextWrapper extends android.content.ContextWrapper {

	public ContextWrapper(Context base) {
		super(base);
	}

	public static android.content.ContextWrapper wrap(Context context, Locale appLocale) {

		// Only the language of appLocale is kept, so an ar-EG locale becomes ar-KW.
		Locale newLocale = new Locale(appLocale.getLanguage(), "KW");

		Configuration configuration = context.getResources().getConfiguration();

		Context newContext;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			configuration.setLocale(newLocale);

			LocaleList localeList = new LocaleList(newLocale);
			// This replaces the default locale list for the whole process, not only for this
			// configuration.
			LocaleList.setDefault(localeList);
			configuration.setLocales(localeList);

			newContext = context.createConfigurationContext(configuration);

		} else {
			configuration.setLocale(newLocale);
			newContext = context.createConfigurationContext(configuration);
		}

		return CalligraphyContextWrapper.wrap(newContext);
	}
}
