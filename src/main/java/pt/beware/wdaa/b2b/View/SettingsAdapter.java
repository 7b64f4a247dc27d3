/*
 * Backs the settings list with one row per Option. getView fills each row with a title and the
 * current value, then sets a click listener that opens the matching choice. The language and unit
 * dialogs store the pick through Localization or UnitUtils and then ask a hosting
 * B2BSettingsActivity to reload, so the rows are rebuilt from the new state. A language pick is
 * also posted on the EventBus as a LanguageUpdatedEvent.
 */
package pt.beware.wdaa.b2b.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import pt.beware.common.Localization;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.Pin;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.keys.AppTranslationKeys;
import pt.beware.wdaa.concierge.Events.LanguageUpdatedEvent;
import pt.beware.wdaa.services.Configuration;

/**
 * The rows of the settings list: the language and the unit system, each with its current value
 * and a choice dialog, and the PIN entry where the build allows changing the customer.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.Option> {

    /**
     * The position of each Option in the list given to the constructor sets the row order.
     */
    enum Option {
        LANGUAGE, UNITS, PIN
    }

    /**
     * Kept as the context for dialogs and inflation, and to reach the settings activity in reload.
     */
    private final Activity activity;

    public SettingsAdapter(Activity activity, List<Option> options) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // superclass one.
        super(activity, 0, options);
        this.activity = activity;
    }

    public static List<Option> getDefaultOptions() {
        List<Option> options = new ArrayList<>();
        options.add(Option.LANGUAGE);
        options.add(Option.UNITS);
        // The PIN row appears only when BuildConfig.allowCustomerSet is true; otherwise there are
        // just the language and unit rows.
        if (BuildConfig.allowCustomerSet) options.add(Option.PIN);
        return options;
    }

    public static String getVersionName(Context context) {
        String name = CodeUtils.getAppVersionName();
        // Falls back to the build's own version name when CodeUtils reports none.
        return name != null ? name : BuildConfig.VERSION_NAME;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Every row uses the same two-line layout, so any recycled view can be reused whatever
        // option it showed before.
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView value = (TextView) view.findViewById(android.R.id.text2);
        // Colours are read from Configuration on every bind, so a recycled row picks up the
        // current theme.
        title.setTextColor(Configuration.getMainTextColor());
        value.setTextColor(Configuration.getInactiveColor());

        final Option option = getItem(position);
        switch (option) {
            case LANGUAGE:
                title.setText(Localization.tf(AppTranslationKeys.LANGUAGE));
                value.setText(currentLanguageName());
                break;
            case UNITS:
                title.setText(Localization.tf(AppTranslationKeys.UNIT));
                value.setText(Utils.getTranslatedUnit(UnitUtils.getSystem()));
                break;
            case PIN:
                title.setText(Localization.tf(AppTranslationKeys.NEW_PIN));
                // The PIN row has no current value; the text is cleared so a recycled row does not
                // keep another option's value.
                value.setText("");
                break;
        }
        // A new listener on each bind replaces a recycled row's old one, so a click always acts on
        // the option now shown.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (option) {
                    case LANGUAGE:
                        chooseLanguage();
                        break;
                    case UNITS:
                        chooseUnits();
                        break;
                    case PIN:
                        Pin.showPinDialog(activity);
                        break;
                }
            }
        });
        return view;
    }

    /** The position of the current language among langs, or -1. */
    private static int currentLanguageIndex(List<LocalizationUtils.Lang> langs) {
        String current = Localization.getCurrentLanguage();
        for (int i = 0; i < langs.size(); i++) {
            // Language codes are compared ignoring case, so "EN" matches "en"; the first match
            // wins.
            if (langs.get(i).code.equalsIgnoreCase(current)) return i;
        }
        return -1;
    }

    private String currentLanguageName() {
        List<LocalizationUtils.Lang> langs = Configuration.getConfiguration().getLangs();
        int i = currentLanguageIndex(langs);
        // When the configured list lacks the current language, the raw code is shown, or an empty
        // string if no language is set.
        if (i >= 0) return langs.get(i).toString();
        String current = Localization.getCurrentLanguage();
        return current != null ? current : "";
    }

    private void chooseLanguage() {
        final List<LocalizationUtils.Lang> langs = Configuration.getConfiguration().getLangs();
        // Names are built in the same order as langs, so the dialog's index "which" is also the
        // index into langs.
        String[] names = new String[langs.size()];
        for (int i = 0; i < langs.size(); i++) {
            names[i] = langs.get(i).toString();
        }
        new AlertDialog.Builder(activity)
                .setTitle(Localization.tf(AppTranslationKeys.SELECT_LANGUAGE))
                .setSingleChoiceItems(names, currentLanguageIndex(langs), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before reload rebuilds the screen underneath it.
                        dialog.dismiss();
                        Localization.setLanguage(langs.get(which).code);
                        // The event tells other subscribers to re-read their texts, while reload
                        // refreshes this screen.
                        EventBus.getDefault().post(new LanguageUpdatedEvent());
                        reload();
                    }
                })
                .show();
    }

    private void chooseUnits() {
        // values() is in ordinal order, so the current system's ordinal is its index among names,
        // and "which" indexes systems directly.
        final UnitUtils.System[] systems = UnitUtils.System.values();
        String[] names = new String[systems.length];
        for (int i = 0; i < systems.length; i++) {
            names[i] = Utils.getTranslatedUnit(systems[i]);
        }
        new AlertDialog.Builder(activity)
                .setTitle(Localization.tf(AppTranslationKeys.UNIT))
                .setSingleChoiceItems(names, UnitUtils.getSystem().ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UnitUtils.setUserPreference(systems[which]);
                        reload();
                    }
                })
                .show();
    }

    /** Rebuilds the settings screen, so its title and rows show the new choice. */
    private void reload() {
        // Under any other activity the choice is still stored, but this list is not refreshed
        // here.
        if (activity instanceof B2BSettingsActivity) ((B2BSettingsActivity) activity).reload();
    }
}
