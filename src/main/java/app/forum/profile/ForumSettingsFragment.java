/*
 * Shows the forum settings screen for one module. The signature preference is given a per-module
 * key so each module stores its own signature, and the theme is applied on resume and on
 * configuration changes.
 */
package app.forum.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

import core.ThemeUtils;
import preference.PreferenceFragmentBase;
import util.ErrorLogger;

public class ForumSettingsFragment extends PreferenceFragmentBase {

	public ApplicationContext appContext;

	public long moduleId;
	public EditTextPreference signaturePref;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// Set Theme
		ThemeUtils.applyTheme(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appContext = (ApplicationContext) getActivity().getApplicationContext();

		// Arguments are read before super.onCreate because the rekeying below needs moduleId;
		// without arguments moduleId stays 0, giving the key "FORUM_SETTINGS_SIGNATURE_0".
		try {
			Bundle args = this.getArguments();
			if (args != null) {
				if (args.containsKey("ARG_MODULE_ID")) {
					moduleId = args.getLong("ARG_MODULE_ID");
				} else {
					// Without a module id the hosting activity is closed.
					this.getActivity().finish();
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.forum_settings);

		// Rekeyed after inflation so each module keeps its own signature, e.g. module 7 uses
		// "FORUM_SETTINGS_SIGNATURE_7". Inflation read the shared key, so the text is read again.
		this.signaturePref = (EditTextPreference) findPreference("FORUM_SETTINGS_SIGNATURE");
		this.signaturePref.setKey("FORUM_SETTINGS_SIGNATURE_" + this.moduleId);
		this.signaturePref.setText(this.signaturePref.getSharedPreferences().getString(this.signaturePref.getKey(), null));
	}

	@Override
	public void onResume() {
		// Set Theme
		ThemeUtils.applyTheme(getActivity());

		super.onResume();

		setMenuVisibility(true);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
						   Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
