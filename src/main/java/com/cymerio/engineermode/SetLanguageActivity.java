/*
 * Shows a screen with two buttons that switch the system locale to Chinese (China) or to English
 * (US). Each click handler reads the persisted language properties and returns early when the
 * device already uses the target language. Otherwise it asks the framework LocalePicker to apply
 * the new Locale, and any failure is only logged.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Button;

import com.android.internal.app.LocalePicker;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.Locale;

public class SetLanguageActivity extends Activity {

    private final String TAG = "SetLanguageReceiver";

    private Button set_zh = null, set_en = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_language);
        setTitle(getString(R.string.set_language));

        set_zh = (Button) this.findViewById(R.id.set_zh);
        set_en = (Button) this.findViewById(R.id.set_en);

        set_zh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both properties default to "unknow" when unset, so a device without them never
                // matches and always goes on to the update.
                String language = SystemProperties.get("persist.sys.language",
                        "unknow");
                String country = SystemProperties.get("persist.sys.country",
                        "unknow");
                // Language and country must both match, so zh with another country, such as zh/TW,
                // is still switched to zh/CN.
                if (language.equals("zh") && country.equals("CN")) {
                    LogUtil.d(TAG, "current language : zh");
                    return;
                }
                try {
                    LogUtil.d(TAG, " set language : zh");
                    // The catch covers any Exception from the framework call. On failure the
                    // current locale stays as it was, the screen stays open, and the error is only
                    // logged.
                    LocalePicker.updateLocale(new Locale("zh", "CN"));
                    LogUtil.d(TAG, "LocalePicker.updateLocale() ok");
                } catch (Exception e) {
                    LogUtil.e(TAG, "error: " + e.getMessage(), e);
                }
            }

        });

        set_en.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String language = SystemProperties.get("persist.sys.language",
                        "unknow");
                // Unlike the Chinese handler, only the language is compared here. Any en locale,
                // such as en/GB, counts as current and is not switched to en/US.
                if (language.equals("en")) {
                    LogUtil.d(TAG, "current language : en");
                    return;
                }
                try {
                    LogUtil.d(TAG, " set language : en");
                    LocalePicker.updateLocale(new Locale("en", "US"));
                    LogUtil.d(TAG, "LocalePicker.updateLocale() ok");
                } catch (Exception e) {
                    LogUtil.e(TAG, "error: " + e.getMessage(), e);
                }
            }
        });
    }
}
