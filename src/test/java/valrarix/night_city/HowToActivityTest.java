/*
 * Builds HowToActivity through Robolectric and checks its title and the start of its description.
 * It then clicks the two buttons: the first must start the live wallpaper picker with this app's
 * WallpaperService preselected, and the second must finish the activity.
 */
package valrarix.night_city;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import valrarix._engine30.IdResources;

/** The launcher's how-to screen. */
@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest {
	@Test
	public void explainsThenOpensPickerOnThisWallpaperAndCloses() throws Exception {
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		String text = ((TextView) activity.findViewById(IdResources.howto_description)).getText().toString();
		// Only the start is checked: howto_text1 followed by a blank line.
		assertTrue(text, text.startsWith(activity.getString(R.string.howto_text1) + "\n\n"));

		activity.findViewById(IdResources.button_takeme).performClick();
		// Robolectric records the started intent rather than opening the picker, so the test reads
		// it back here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		ComponentName wallpaper = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		// names the manifest's wallpaper service
		assertEquals(WallpaperService.class.getName(), activity.getPackageManager().getServiceInfo(wallpaper, 0).name);

		activity.findViewById(IdResources.button_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
