/*
 * Settings screen that points the preference manager at the "WallpaperPrefs" store, which
 * CityScene listens to, and fills it from the settings XML.
 */
package valrarix.night_city;

import android.os.Bundle;

import valrarix._engine30.SettingsActivity;

public class WallpaperSettings extends SettingsActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        getPreferenceManager().setSharedPreferencesName( "WallpaperPrefs" );
        addPreferencesFromResource( R.xml.settings );
    }
}
