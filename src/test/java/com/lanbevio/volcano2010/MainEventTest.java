/*
 * Runs MainEvent under Robolectric against an EventsServer over a photo folder, and checks the
 * one-line screen text that Start.screen builds after each tap. Each test calls open first. It
 * starts the server, which points the JVM's HTTP proxy at itself, and then builds the activity,
 * which fetches the listing and first photo during setup. The field server always holds the
 * running server so that stopServer can stop it after the test, including one swapped in partway
 * through.
 */
package com.lanbevio.volcano2010;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import example.events.EventsServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainEventTest {
	/**
	 * The expected Start.photo texts: the file name, the size of the copy in the app's files, and
	 * the bitmap's width x height. c.png differs from a.png in both size and size on screen, so a
	 * swap of one for the other shows in the text.
	 */
	static final String A = "a.png (73 bytes in the app's files) 3x2", B = "b.png (73 bytes in the app's files) 4x3",
			C = "c.png (74 bytes in the app's files) 5x4";
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	ActivityController<MainEvent> app;

	/**
	 * The server must start before the activity is built, because setup already downloads through
	 * the proxy that start sets.
	 */
	void open(File photos) throws Exception {
		server = EventsServer.start(photos);
		app = Robolectric.buildActivity(MainEvent.class).setup();
	}

	void open() throws Exception {
		open(new File("src/test/resources/photos"));
	}

	/**
	 * The controller is reassigned because a restart tap returns a new one.
	 */
	String tap(String tap) {
		app = Start.tap(app, tap);
		return Start.screen(app.get());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void startShowsTheFirstPhotoWithoutAds() throws Exception {
		open();
		assertEquals("page=photosPage photo=" + A + " bold=Photos ad=hidden", Start.screen(app.get()));
	}

	@Test
	public void newsWikiAndAboutLoadTheirPagesWithAds() throws Exception {
		open();
		MainEvent a = app.get();
		assertEquals("page=newsPage url=" + a.NEWS + " bold=News ad=shows", tap("news"));
		assertEquals("page=wikiPage url=" + a.WIKI + " bold=Wiki ad=shows", tap("wiki"));
		assertEquals("page=aboutPage url=" + a.ABOUT + " bold=About ad=shows", tap("about"));
	}

	@Test
	public void listingDropsTheParentLinkAndPhotosAreReadFromTheFilesOnceDownloaded() throws Exception {
		open();
		String photos = app.get().PHOTOS;
		// The listing begins with a "../" parent link, which is not among the three photo links.
		assertEquals(Arrays.asList(photos + "a.png", photos + "b.png", photos + "c.png"), app.get().photoLinks);
		File changed = folder.newFolder();
		// The new folder's a.png holds c.png's bytes. After the server is swapped, going back to
		// Photos still shows A (73 bytes, 3x2) and not 74 bytes at 5x4, so the copy already in the
		// app's files is used.
		Files.copy(new File("src/test/resources/photos/c.png").toPath(), new File(changed, "a.png").toPath());
		server.stop(0);
		server = EventsServer.start(changed);
		tap("news");
		assertEquals("page=photosPage photo=" + A + " bold=Photos ad=hidden", tap("photos"));
	}

	@Test
	public void aPhotoCutPartwayIsDownloadedAgainNotKept() throws Exception {
		open();
		// The first fetch of c.png sends 40 bytes and drops the connection; later ones get the whole file.
		server.createContext(new URL(app.get().PHOTOS).getPath() + "c.png", exchange -> {
			server.removeContext(exchange.getHttpContext());
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[40]);
			exchange.getResponseBody().flush();
			throw new IOException("connection dropped");
		});
		try {
			// prev from index 0 wraps to c.png, and its fetch breaks. next goes to a.png, and prev
			// comes back to c.png, which must be fetched again to show its full 74 bytes.
			tap("prev");
		} catch (IllegalArgumentException hostOnly) {
			// Robolectric's LEGACY graphics throw on the null stream of a failed download, where a device shows none.
		}
		tap("next");
		tap("prev");
		assertEquals(C, Start.photo(app.get()));
	}

	@Test
	public void prevAndNextWrapAroundAtBothEnds() throws Exception {
		open();
		// prev from the first photo wraps to the last, C, and next from there wraps back to A.
		tap("prev");
		assertEquals(C, Start.photo(app.get()));
		tap("next");
		assertEquals(A, Start.photo(app.get()));
		tap("next");
		assertEquals(B, Start.photo(app.get()));
	}

	@Test
	public void anEmptyListingShowsNoPhoto() throws Exception {
		// The empty folder gives a listing with only the parent link, so photoLinks is empty and
		// prev and next run with no photo.
		open(folder.getRoot());
		tap("prev");
		assertEquals("page=photosPage photo=none bold=Photos ad=hidden", tap("next"));
	}

	@Test
	public void tabAndPhotoAreKeptAcrossARestart() throws Exception {
		open();
		// This leaves B shown and the Wiki tab chosen. After the restart, the new activity opens
		// on Wiki, and Photos still shows B.
		tap("next");
		tap("wiki");
		assertEquals("page=wikiPage url=" + app.get().WIKI + " bold=Wiki ad=shows", tap("restart"));
		assertEquals("page=photosPage photo=" + B + " bold=Photos ad=hidden", tap("photos"));
	}
}
