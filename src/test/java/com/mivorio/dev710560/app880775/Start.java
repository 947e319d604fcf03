/*
 * Runs the app by hand from system properties instead of asserting anything. It launches the
 * launcher screen, taps the row named by -Dopen if one is given, then applies each -Ddo step in
 * order. act() carries out one step on the activity at the top of the screens stack and then calls
 * show(). show() follows any activity that step started, drops finished screens, prints the
 * visible texts and saves a PNG numbered by the step counter. Notes gathered by callbacks during a
 * step are printed and cleared by the next show().
 */
package com.mivorio.dev710560.app880775;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The app's start in its host (README): launches the launcher the manifest names, opens the screen
 * titled -Dopen=..., runs the steps of -Ddo=... (separated by ";"), and after each prints what the
 * screen shows and saves a picture of it as target/screen-N.png. Steps: tap:ROW, rowmenu:ROW/ITEM,
 * click:VIEW_ID, seek:MILLISECONDS, wait:SECONDS, menu:ITEM_ID (menu:home is Up), dialog:ok,
 * link:URL, download:URL, locate, back, turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stack of the app's own activities, with the screen that steps act on at the top; the
	 * launcher stays at the bottom because popping stops at one entry.
	 */
	private final Deque<ActivityController<Activity>> screens = new ArrayDeque<>();
	/**
	 * Lines collected during a step, such as hand-offs to other apps and location answers; show()
	 * prints them and then empties the buffer.
	 */
	private final StringBuilder notes = new StringBuilder();
	/**
	 * Number of toasts already printed, so each new toast is printed once.
	 */
	private int toasts;
	/**
	 * Incremented in show() before use, so the start screen is 1; it also names the screen-N.png
	 * file.
	 */
	private int step;

	@Test
	public void run() throws Exception {
		// A device with nothing but a browser and an app to share with: other links find no app, as on a bare phone.
		shadowOf(app).checkActivities(true);
		Screens.deviceHas("browser", Intent.ACTION_VIEW, "http", null);
		Screens.deviceHas("browser", Intent.ACTION_VIEW, "https", null);
		Screens.deviceHas("messages", Intent.ACTION_SEND, null, "text/plain");

		// The servers the playlists point at, and the media info the host's MediaPlayer needs for every track.
		StubServer.ensureRunning();
		AudioServiceTest.mediaForEveryTrack();
		// The launcher becomes the bottom of the stack and is never popped.
		screens.push(Screens.launcher());
		show("start");
		// An empty -Dopen skips the tap; otherwise the tap counts as a step of its own, with its
		// own printout and picture.
		String open = System.getProperty("open", "");
		if (!open.isEmpty()) {
			act("tap:" + open);
		}
		for (String action : System.getProperty("do", "").split(";")) {
			// Empty pieces, as from a trailing ';' or an unset -Ddo, are skipped.
			if (!action.trim().isEmpty()) {
				act(action.trim());
			}
		}
	}

	private void act(String action) throws Exception {
		Activity activity = screens.peek().get();
		// For a step without ':', indexOf gives -1 and arg is the whole step; only steps that have
		// an argument read it.
		String arg = action.substring(action.indexOf(':') + 1);
		// Null on screens without this view; only link, download and locate use it.
		WebView page = (WebView) activity.findViewById(R.id.webView1);
		if (action.startsWith("tap:")) {
			// A screen with a ListView has its row tapped through the list; otherwise the row view
			// is looked up and clicked.
			ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class);
			if (list != null) {
				Screens.tapRow(activity, list, arg);
			} else {
				Screens.row(activity, arg).performClick();
			}
		} else if (action.startsWith("rowmenu:")) {
			// rowmenu:A/B splits at the first '/', giving row A and menu item B.
			Screens.rowMenu(activity, Screens.row(activity, arg.substring(0, arg.indexOf('/'))), arg.substring(arg.indexOf('/') + 1));
		} else if (action.startsWith("click:")) {
			// VIEW_ID is a resource entry name, resolved in the app's package at run time;
			// getIdentifier gives 0 for a name it doesn't know.
			activity.findViewById(app.getResources().getIdentifier(arg, "id", app.getPackageName())).performClick();
		} else if (action.startsWith("seek:")) {
			SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
			bar.setProgress(Integer.parseInt(arg));
			// setProgress alone reports the change as not coming from the user, so the listener is
			// called again with fromUser true, as a drag would.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(arg), true);
		} else if (action.startsWith("wait:")) {
			// Moves the main looper's clock forward by the given seconds and runs whatever falls
			// due in that time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
		} else if (action.equals("dialog:ok")) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else if (action.startsWith("menu:")) {
			// menu:home means the Up button; other names are resolved like click:.
			int id = arg.equals("home") ? android.R.id.home : app.getResources().getIdentifier(arg, "id", app.getPackageName());
			// An id missing from the options menu is only reported; the click is still attempted.
			if (id != android.R.id.home && shadowOf(activity).getOptionsMenu().findItem(id) == null) {
				System.out.println("  (no menu item " + arg + ")");
			}
			shadowOf(activity).clickMenuItem(id);
		} else if (action.startsWith("link:")) {
			// A link without a scheme is relative to the page.
			Screens.follow(page, arg.contains(":") ? arg : page.getUrl().replaceAll("[^/]*$", "") + arg);
		} else if (action.startsWith("download:")) {
			// Hands the URL to the page's download listener as an audio/mpeg download of length 0.
			shadowOf(page).getDownloadListener().onDownloadStart(arg, "", "", "audio/mpeg", 0);
		} else if (action.equals("locate")) {
			// The answer arrives through the callback and is added to the notes for the next
			// printout.
			shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", new GeolocationPermissions.Callback() {
				@Override
				public void invoke(String origin, boolean allow, boolean retain) {
					notes.append("  the page's location request is ").append(allow ? "allowed" : "refused").append('\n');
				}
			});
		} else if (action.equals("back")) {
			// Both halves of the key are sent, since a real press produces a down and then an up.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (action.equals("turn")) {
			// Anything that isn't landscape counts as portrait, so each turn flips between the
			// two.
			boolean portrait = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
			RuntimeEnvironment.setQualifiers(portrait ? "land" : "port");
			// recreate keeps the same controller on the stack, so the stack itself needs no
			// change.
			screens.peek().recreate();
		} else {
			throw new IllegalArgumentException("unknown step " + action);
		}
		// Runs before show() so the printout reflects what the step caused.
		Screens.settle();
		show(action);
	}

	private void show(String action) throws Exception {
		Activity activity = screens.peek().get();
		// Only one started activity is taken per step. A target in this package is started and
		// pushed; any other target is noted as handed to another app.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			ComponentName target = started.getComponent();
			if (target != null && target.getPackageName().equals(app.getPackageName())) {
				screens.push(Screens.start(started));
			} else {
				notes.append("  handed to another app: ").append(started.getAction()).append(' ').append(started.getDataString())
						.append(started.getType() != null ? " (" + started.getType() + ")" : "")
						.append(started.hasExtra(Intent.EXTRA_TEXT) ? " \"" + started.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "").append('\n');
			}
		}
		// When the step finished the top screen, that screen and any finishing screens below it
		// are popped, but never the last one; a finishing bottom screen is printed with "(left)".
		if (screens.peek().get().isFinishing() && screens.size() > 1) {
			screens.pop();
			while (screens.size() > 1 && screens.peek().get().isFinishing()) {
				screens.pop();
			}
		}
		activity = screens.peek().get();
		System.out.println("== " + ++step + ". " + action + " -> " + activity.getTitle() + (activity.isFinishing() ? " (left)" : ""));
		System.out.print(notes);
		notes.setLength(0);
		print(activity.getWindow().getDecorView(), "  ");
		// Compares against the count already printed, so only a toast shown since the last step is
		// reported.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Only the latest dialog is checked, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView(), "    ");
		}
		// Lets the pending layout and drawing run before the picture is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View root = activity.getWindow().getDecorView();
		// The decor size comes from the layout the idle above has just run.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The target folder must already exist; each step writes its own numbered file and
		// overwrites an older one with the same number.
		try (FileOutputStream out = new FileOutputStream("target/screen-" + step + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: target/screen-" + step + ".png");
	}

	/** Prints the texts the screen shows; for a page, its address and its text (the host renders no page). */
	private void print(View view, String indent) throws Exception {
		// Hidden views and everything inside them are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			String url = ((WebView) view).getUrl();
			System.out.println(indent + "[page " + url + "]");
			// Only pages from the app's assets can be read here; any other address prints just the
			// address line.
			if (url != null && url.startsWith("file:///android_asset/")) {
				try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
					// With \A as the delimiter, next() returns the whole stream at once.
					String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					// The head is removed, then every tag becomes a line break, so each run of
					// text prints on its own line; <p>Hi</p> prints as Hi.
					for (String line : html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", "\n").split("\n")) {
						if (!line.trim().isEmpty()) {
							System.out.println(indent + "  " + line.trim());
						}
					}
				}
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ImageButton && view.getContentDescription() != null) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		} else if (view instanceof SeekBar) {
			System.out.println(indent + "[seek bar " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax() + "]");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	/**
	 * Searches depth-first in child order and returns the first view of the given type, the
	 * starting view included, or null.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
