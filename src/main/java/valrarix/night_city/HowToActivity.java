/*
 * Sets the package name, the paid flag and the matching app name string, then hands off to
 * BaseActivity's onCreate.
 */
package valrarix.night_city;

import android.os.Bundle;

import valrarix._engine30.BaseActivity;

public class HowToActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		packageName = "valrarix.night_city";
		paid = false;
		if(paid)
			appName = R.string.app_name_paid;
		else
			appName = R.string.app_name;
		
		super.onCreate(savedInstanceState);
	}
}
