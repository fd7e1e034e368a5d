package com.brivolix.streamhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brivolix.streamhub.model.Config;
import com.brivolix.streamhub.model.Style;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Locale;

/**
 * The app's settings, read from assets/settings.json when the app starts, and the helpers that
 * style the screens and show their dialogs. The dialog helpers may be called from any thread:
 * their UI work runs on the activity's UI thread.
 */
public class GeneralSettings {
    private static final String TAG = GeneralSettings.class.getName();
    private static final String SETTINGS_FILE = "settings.json";
    private static final String ACTION_BAR_STYLE = "ActionBar";

    private static GeneralSettings generalSettings = null;

    /**
     * The device's language code, sent in "lang=" parameters.
     */
    public static String locale = Locale.getDefault().getLanguage();

    public Config config;
    /**
     * "get" when appSettings.use_get_for_login is true, else "post".
     */
    public String loginMethod = "post";
    /**
     * Text colour of the action bar's title and buttons, from the ActionBar style.
     */
    public int actionBarButtonColor = Color.WHITE;

    private ProgressDialog progressDialog;

    private GeneralSettings() {
    }

    public static GeneralSettings getInstance() {
        if (generalSettings == null) {
            generalSettings = new GeneralSettings();
        }
        return generalSettings;
    }

    /**
     * Reads the settings file. StreamHubApplication calls it before any screen or service starts.
     */
    public void load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(SETTINGS_FILE), "UTF-8")) {
            setConfig(new Gson().fromJson(reader, Config.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        }
    }

    /**
     * Takes the settings and derives the login method and the action bar's button colour from them.
     */
    public void setConfig(Config config) {
        this.config = config;
        loginMethod = Boolean.TRUE.equals(config.appSettings.use_get_for_login) ? "get" : "post";
        Style actionBar = getStyleFromName(ACTION_BAR_STYLE);
        if (actionBar != null && actionBar.styleProperties.textColor != null) {
            actionBarButtonColor = Color.parseColor(actionBar.styleProperties.textColor);
        }
    }

    /**
     * Sets up the activity's action bar: the up arrow, the title and, when styled, the colours of
     * the ActionBar style.
     */
    public void processStyle(AppCompatActivity activity, List<Style> styles, boolean homeAsUp, boolean showTitle, boolean styled) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayShowTitleEnabled(showTitle);

        Style style = findStyle(styles, ACTION_BAR_STYLE);
        if (!styled || style == null) {
            return;
        }
        if (style.styleProperties.backgroundColor != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(style.styleProperties.backgroundColor)));
        }
        SpannableString title = new SpannableString(activity.getTitle());
        title.setSpan(new ForegroundColorSpan(actionBarButtonColor), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
    }

    /**
     * The named style's background colour on the view, and its text colour when the view is a
     * TextView. An unknown name leaves the view as it is.
     */
    public void applyStyle(Activity activity, View view, String styleName) {
        Style style = getStyleFromName(styleName);
        if (style == null) {
            return;
        }
        if (style.styleProperties.backgroundColor != null) {
            view.setBackgroundColor(Color.parseColor(style.styleProperties.backgroundColor));
        }
        if (view instanceof TextView && style.styleProperties.textColor != null) {
            ((TextView) view).setTextColor(Color.parseColor(style.styleProperties.textColor));
        }
    }

    /**
     * The style of that name in the settings, or null.
     */
    public Style getStyleFromName(String name) {
        return config != null ? findStyle(config.styles, name) : null;
    }

    private static Style findStyle(List<Style> styles, String name) {
        if (styles != null) {
            for (Style style : styles) {
                if (name.equals(style.name) && style.styleProperties != null) {
                    return style;
                }
            }
        }
        return null;
    }

    public void showLoading(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(activity, "", message, true);
            }
        });
    }

    public void dismissLoading(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public void showAlert(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
