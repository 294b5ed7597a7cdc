package valrarix._engine30;

import android.preference.PreferenceActivity;

/**
 * Base of a wallpaper's settings screen; the subclass names the preferences file and adds its
 * preferences.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
}
