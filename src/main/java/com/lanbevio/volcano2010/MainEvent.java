/*
 * Shows one of four pages chosen by toolbar buttons: three web views loaded from fixed addresses
 * and a photo viewer that steps through images linked from a remote listing. onCreate binds the
 * views and fetches the listing into photoLinks. onResume restores the saved page and photo index
 * from shared preferences and replays a toolbar click, which shows and loads that page; onPause
 * writes both indexes back. Photos are downloaded once into app-private files named after the last
 * URL segment, then decoded from those files. The ad view is shown on every page except photos.
 */
package com.lanbevio.volcano2010;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MainEvent extends Activity {
	
	final String NEWS = "http://www.google.com/news/i?gl=us&pz=1&cf=all&ned=us&hl=en&q=volcano+iceland";
	final String PHOTOS = "http://events.example/android/events/volcano_2010/photos/";
	final String WIKI = "http://en.m.wikipedia.org/wiki/2010_eruptions_of_Eyjafjallaj%C3%B6kull";
	final String ABOUT = "http://events.example/android/events/volcano_2010/about/";
	
	final String PREFERENCES = "VOLCANO_2010";
	
	Button news;
	Button photos;
	Button wiki;
	Button about;
	/**
	 * Page code set by toolBarClick and switched on in onResume: 0 news, 1 photos, 2 wiki, 3
	 * about.
	 */
	public int mainPageIndex = 0;
	
	WebView newsPage;
	LinearLayout photosPage;
	WebView wikiPage;
	WebView aboutPage;
	
	Button prev;
	Button next;
	ImageView photo;
	/**
	 * Position in photoLinks; a value restored from preferences may be out of range until
	 * photoButtonsClick wraps it.
	 */
	public int photosImageIndex = 0;
	public String openedPhotoFile;

	/**
	 * Absolute photo URLs in listing order, built by loadPhotoIndex.
	 */
	ArrayList<String>photoLinks;
	
	AdView adMob;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViews();
        // Runs before onResume, so photoLinks exists when the restored page is the photos page.
        loadPhotoIndex();
        
        newsPage.getSettings().setJavaScriptEnabled(true);
        wikiPage.getSettings().setJavaScriptEnabled(true);
        aboutPage.getSettings().setJavaScriptEnabled(true);
    }
	
	/**
	 * Scans the listing HTML for each href=" and takes the text up to the next quote, prefixed
	 * with PHOTOS; for example href="a.jpg" gives PHOTOS + "a.jpg". If the download fails,
	 * downloadFile returns "", no href is found and the list stays empty.
	 */
	private void loadPhotoIndex() {
		String content = downloadFile(PHOTOS);		
		photoLinks = new ArrayList<String>();
		String keyword = "<a href=\"";
		int pos = 0;
		for(;;) {
			pos = content.indexOf(keyword, pos);
			if(pos>-1) {
				int url_start = pos + keyword.length();
				int end = content.indexOf("\"", url_start);
				photoLinks.add(PHOTOS + content.substring(url_start, end));
				// Resumes the search at the closing quote so the same href is not matched again.
				pos = end;
			} else break;
		}
		// the first link of the listing is not a photo
		if(photoLinks.size()>0) photoLinks.remove(0);
	}
	
	/**
	 * Bolds the clicked button, hides all four pages, then shows and loads only the page whose
	 * button is v; the checks compare references, so v must be one of the four bound buttons.
	 */
	private View.OnClickListener toolBarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			news.setTypeface(Typeface.DEFAULT);
			photos.setTypeface(Typeface.DEFAULT);
			wiki.setTypeface(Typeface.DEFAULT);
			about.setTypeface(Typeface.DEFAULT);
			((Button)v).setTypeface(Typeface.DEFAULT_BOLD);
			
			newsPage.setVisibility(View.GONE);
			photosPage.setVisibility(View.GONE);
			wikiPage.setVisibility(View.GONE);
			aboutPage.setVisibility(View.GONE);
			
			if(v==news) {
				newsPage.setVisibility(View.VISIBLE);
				newsPage.loadUrl(NEWS);
				mainPageIndex = 0;
				adMob.setVisibility(View.VISIBLE);
			}
			if(v==photos) {
				photosPage.setVisibility(View.VISIBLE);
				// Passing null matches neither prev nor next, so the index is only wrapped into
				// range and the current photo is reopened.
				photoButtonsClick.onClick(null);
				mainPageIndex = 1;
				adMob.setVisibility(View.GONE);
			}
			if(v==wiki) {
				wikiPage.setVisibility(View.VISIBLE);
				wikiPage.loadUrl(WIKI);
				mainPageIndex = 2;
				adMob.setVisibility(View.VISIBLE);
			}
			if(v==about) {
				aboutPage.setVisibility(View.VISIBLE);
				aboutPage.loadUrl(ABOUT);
				mainPageIndex = 3;
				adMob.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener photoButtonsClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==prev) {
				photosImageIndex--;
			}
			if(v==next) {
				photosImageIndex++;
			}
			// Wraps around: from 0, prev gives size-1; from the last photo, next gives 0. With an
			// empty list, the index ends at 0 and openPhoto returns without drawing anything.
			if(photosImageIndex<0) photosImageIndex = photoLinks.size()-1;
			if(photosImageIndex>=photoLinks.size()) photosImageIndex = 0;
			
			openPhoto(photosImageIndex);
		};
		
		// Takes the file name as the text after the last slash, so PHOTOS + "a.jpg" gives "a.jpg".
		// It reads that file from app storage and downloads it first when it is absent.
		public void openPhoto(int index) { 
			if(index<0 || index>=photoLinks.size()) return;
			
			String url = photoLinks.get(index);
			String filename = "";
			try {
				String []url_split = url.split("/");
				if(url_split.length>0) filename = url_split[url_split.length-1];
			} catch (Exception e) { }
		
			// use the cached copy, download it first if missing
			InputStream is = null;
			try {
				is = openFileInput(filename);
			}
			catch (FileNotFoundException e) {
				downloadFile(url, filename);
				try {
					is = openFileInput(filename);
				} catch (FileNotFoundException e1)	{}
			}
			
			// The stream is closed only after decoding, because the decoder reads from it to build
			// the bitmap.
			Bitmap bm = BitmapFactory.decodeStream(is);
			try { if(is!=null) is.close(); } catch (IOException e) {}
			photo.setImageBitmap(bm);
			// Records the name of the file now on screen.
			openedPhotoFile = filename;
		}
	};
	
	private View.OnClickListener photoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private void findViews() {
		news = (Button)findViewById(R.id.news);
		photos = (Button)findViewById(R.id.photos);
		wiki = (Button)findViewById(R.id.wiki);
		about = (Button)findViewById(R.id.about);

		news.setOnClickListener(toolBarClick);
		photos.setOnClickListener(toolBarClick);
		wiki.setOnClickListener(toolBarClick);
		about.setOnClickListener(toolBarClick);
		
		newsPage = (WebView)findViewById(R.id.newsPage);
		photosPage = (LinearLayout)findViewById(R.id.photosPage);
		wikiPage = (WebView)findViewById(R.id.wikiPage);
		aboutPage = (WebView)findViewById(R.id.aboutPage);
		
		prev = (Button)findViewById(R.id.prev);
		next = (Button)findViewById(R.id.next);
		prev.setOnClickListener(photoButtonsClick);
		next.setOnClickListener(photoButtonsClick);

		photo = (ImageView)findViewById(R.id.photo);
		photo.setOnClickListener(photoClick);
		
		adMob = (AdView)findViewById(R.id.adMob);
	}
	
	/**
	 * Returns the whole response body as text, read 1024 chars at a time with the platform default
	 * charset. It returns "" on any IOException, and the connection is disconnected in every case.
	 */
	public String downloadFile(String urlStr) {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream());
			
			StringWriter sw = new StringWriter();
			char[] buffer = new char[1024];
			for(;;) {
				int read = reader.read(buffer);
				if(read>0) sw.write(buffer,0,read);
				else break;
			}

			return sw.toString();
		}
		catch (IOException e) {
			return "";
		}
		finally {
			if(urlConnection!=null) urlConnection.disconnect();
		}
	}
	/**
	 * Streams the response bytes into an app-private file; MODE_PRIVATE replaces any existing file
	 * with that name.
	 */
	private void downloadFile(String urlStr, String saveFileName) {
		HttpURLConnection urlConnection = null;
		FileOutputStream fileOutput = null;
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			fileOutput = openFileOutput(saveFileName, MODE_PRIVATE);
			InputStream inputStream = urlConnection.getInputStream();
			
			byte[] buffer = new byte[1024];
			for(;;) {
				int read = inputStream.read(buffer);
				if(read>0) fileOutput.write(buffer, 0, read);
				else break;
			}

			// Closed here on success; the catch branch closes it on failure before deleting the
			// file.
			fileOutput.close();
		}
		catch (IOException e) {
			// A failed or cut download leaves no file, so openPhoto never takes a partial one as cached.
			try { if(fileOutput!=null) fileOutput.close(); } catch (IOException e1) {}
			deleteFile(saveFileName);
		}
		finally {
			if(urlConnection!=null) urlConnection.disconnect();
		}
	}
	/**
	 * Decodes a bitmap directly from the response without caching it to a file; returns null when
	 * the request throws IOException.
	 */
	private Bitmap DownloadImage(String urlStr) {        
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }              
        return bitmap;                
    }
	
	/**
	 * Saves both indexes before the activity may be stopped.
	 */
	protected void onPause() {
		savePrefs();
		super.onPause();
	}
	/**
	 * Restores the indexes, then replays the toolbar click for the saved page, which also reloads
	 * that page. A value outside 0..3 matches no case and leaves the page visibility unchanged.
	 */
	protected void onResume() {
		super.onResume();
		loadPrefs();
		
		switch (mainPageIndex) {
		case 0:
			toolBarClick.onClick(news);
			break;
		case 1:
			toolBarClick.onClick(photos);
			break;
		case 2:
			toolBarClick.onClick(wiki);
			break;
		case 3:
			toolBarClick.onClick(about);
			break;
		}
	}
	
	private void savePrefs() {
		SharedPreferences mPrefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("photosImageIndex", photosImageIndex);
		ed.putInt("mainPageIndex", mainPageIndex);
		// commit writes synchronously, so the values are stored before onPause returns.
		ed.commit();
	}
	private void loadPrefs() {
		SharedPreferences mPrefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// A missing key falls back to the first photo.
		photosImageIndex = mPrefs.getInt("photosImageIndex", 0);
		mainPageIndex = mPrefs.getInt("mainPageIndex", 1); // Display 'photos' page by default
	}
}
