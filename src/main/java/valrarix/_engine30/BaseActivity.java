/*
 * Shows the wallpaper how-to text and offers two buttons: one asks the system's live wallpaper
 * picker to preview this app's service, the other closes the screen. The text is built from four
 * string resources, and paid switches only the first of them.
 */
package valrarix._engine30;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The how-to screen: explains how to set the wallpaper, opens the live wallpaper picker on it and
 * closes. The subclass sets packageName, paid and appName before calling onCreate.
 */
public class BaseActivity extends Activity {
	protected String packageName;
	protected boolean paid;
	protected int appName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.howto);
		// appName is passed as a string resource id, so it must name an existing string.
		setTitle(appName);

		TextView description = (TextView) findViewById(IdResources.howto_description);
		// The four paragraphs are joined with one blank line between each.
		description.setText(getString(paid ? ResourceIds.howto_text1_paid : ResourceIds.howto_text1) + "\n\n"
				+ getString(ResourceIds.howto_text2) + "\n\n"
				+ getString(ResourceIds.howto_text3) + "\n\n"
				+ getString(ResourceIds.howto_text4));

		findViewById(IdResources.button_takeme).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				// The service class is taken to be packageName + ".WallpaperService": with
				// packageName "a.b" the picker is asked for a.b/a.b.WallpaperService, so a service
				// of exactly that name must exist in that package.
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
						new ComponentName(packageName, packageName + ".WallpaperService"));
				startActivity(intent);
			}
		});

		findViewById(IdResources.button_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish closes only this screen; the picker started above runs as its own
				// activity.
				finish();
			}
		});
	}
}
