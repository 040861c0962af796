package preference;

import android.preference.PreferenceFragment;

/** Common base of the app's preference screens. */
@SuppressWarnings("deprecation")
public class PreferenceFragmentBase extends PreferenceFragment {
}
