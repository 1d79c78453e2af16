// The start: runs MainEvent in Robolectric, its host here, with the events server stand-in serving the
// folder that -Dphotos names, makes the taps that -Dtaps names in order, and prints the screen after each.
package com.lanbevio.volcano2010;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import example.events.EventsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		EventsServer.start(new File(System.getProperty("photos")));
		ActivityController<MainEvent> app = Robolectric.buildActivity(MainEvent.class).setup();
		System.out.println("start: " + screen(app.get()));
		// With no -Dtaps the default "" splits into one empty entry. That entry, and any from
		// ",,", is skipped on the next line.
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty()) continue;
			app = tap(app, tap);
			System.out.println(tap + ": " + screen(app.get()));
		}
	}

	/** A tap on the button with that id, or restart: the app is left and a new MainEvent opens on its data. */
	static ActivityController<MainEvent> tap(ActivityController<MainEvent> app, String tap) {
		MainEvent a = app.get();
		if (!tap.equals("restart")) {
			// The tap name is looked up as a view id resource, so it must match an id in the
			// layout, such as news or prev.
			a.findViewById(a.getResources().getIdentifier(tap, "id", a.getPackageName())).performClick();
			return app;
		}
		// The old activity goes through pause, stop and destroy before a fresh controller sets up
		// a new MainEvent. The new activity then starts from whatever the old one kept.
		app.pause().stop().destroy();
		return Robolectric.buildActivity(MainEvent.class).setup();
	}

	/** What the screen shows: the visible page and its URL, the bold tab, the photo and the ad banner. */
	static String screen(MainEvent a) {
		String s = "";
		// Only pages that are VISIBLE add text, in this fixed order. The page name comes from its
		// view's resource entry name.
		for (View page : new View[] {a.newsPage, a.photosPage, a.wikiPage, a.aboutPage}) {
			if (page.getVisibility() != View.VISIBLE) continue;
			s += "page=" + a.getResources().getResourceEntryName(page.getId());
			// Robolectric's WebView shadow records the last URL passed to loadUrl, so this shows
			// what was asked for, not what rendered.
			if (page instanceof WebView) s += " url=" + shadowOf((WebView) page).getLastLoadedUrl();
			if (page == a.photosPage) s += " photo=" + photo(a);
		}
		for (Button tab : new Button[] {a.news, a.photos, a.wiki, a.about})
			if (tab.getTypeface() == Typeface.DEFAULT_BOLD) s += " bold=" + tab.getText();
		return s + " ad=" + (a.adMob.getVisibility() == View.VISIBLE ? "shows" : "hidden");
	}

	static String photo(MainEvent a) {
		// This assumes the photo view holds a BitmapDrawable or nothing. No drawable gives "none".
		BitmapDrawable shown = (BitmapDrawable) a.photo.getDrawable();
		if (shown == null) return "none";
		String link = a.photoLinks.get(a.photosImageIndex);
		// The file name is the link's text after its last '/'; for example, ".../photos/b.png"
		// gives b.png in getFilesDir(). File.length() gives 0 when that file is absent.
		File file = new File(a.getFilesDir(), link.substring(link.lastIndexOf('/') + 1));
		return file.getName() + " (" + file.length() + " bytes in the app's files) "
				+ shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight();
	}
}
