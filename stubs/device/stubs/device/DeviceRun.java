/*
 * Stand-in for the phone, inside Robolectric's sandbox (started by stubs.device.Device): starts the
 * stand-in server, launches the launcher activity the manifest names and carries out a script of a
 * person's actions, one a line:
 *   tap <visible text | @idname>   click a view (a list row's text clicks that row; a label that is
 *                                  not clickable taps the text field after it)
 *   row <n> / longrow <n>          tap / long-press row n (from 1) of the visible list
 *   type <@idname | label> <text>  type into a text field (also one in a dialog), or the field after
 *                                  a label; "$captcha" stands for the digits of the captcha shown
 *   pick @idname <n>               choose item n (from 1) of a spinner
 *   back                           press back (closes a dialog first; cancels a request outside the app)
 *   picture <file>                 answer the pending picture request with that file (a file Uri)
 *   speak <words>                  say the words into the shown speech dialog and press its OK
 *   wait                           let the app's threads and the main looper settle
 *   shot <file.png>                save the screen as PNG (relative to -Dshots=DIR, else the working dir)
 *   # comment
 * After each step it lets the app settle, then prints the screen: the activity, its visible texts
 * (rows of lists as "row n:", [text fields] with their (hint), <buttons>, @idnames), shown dialogs
 * and the latest toast. The app's own activities that the app starts are built and resumed; an
 * intent that leaves the app (e.g. a picture request) waits for "picture" or "back"; results go back
 * to the activity that asked for them. Without a script it prints the launcher screen and saves
 * launcher.png.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.iflytek.ui.RecognizerDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.Captcha;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {

	/** A mistake of the script (no such view, nothing to answer): reported without a stack trace. */
	public static class ScriptError extends RuntimeException {
		ScriptError(String message) {
			super(message);
		}
	}

	/** One entry of the back stack: an activity of the app, or an intent that left the app. */
	static class Frame {
		ActivityController<? extends Activity> controller;
		Activity activity; // null outside the app
		Intent intent;
		int requestCode;
		Frame caller;
		boolean stopped;
	}

	private final List<Frame> stack = new ArrayList<Frame>();
	private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
	private Context app;
	private Toast lastToast;
	private File shots;

	@Test
	public void run() throws Exception {
		StubServer.start();
		String dir = System.getProperty("shots", "");
		shots = new File(dir.isEmpty() ? "." : dir);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		if (launcher == null) {
			throw new ScriptError("the manifest names no launcher activity");
		}
		main.setClassName(app, launcher.activityInfo.name);
		launch(main, -1, null);
		settle();
		System.out.println("> start");
		show();
		String script = System.getProperty("device.script", "");
		if (script.isEmpty()) {
			shot("launcher.png");
			return;
		}
		List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (stack.isEmpty()) {
				System.out.println("(the app is closed: the rest of the script is left)");
				return;
			}
			System.out.println("> " + line);
			try {
				step(line);
			} catch (ScriptError e) {
				throw new ScriptError("line " + (i + 1) + " \"" + line + "\": " + e.getMessage());
			}
			settle();
			if (!line.startsWith("shot")) {
				show();
			}
		}
	}

	private void step(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1].trim() : "";
		switch (w[0]) {
		case "tap": {
			View v = find(arg);
			click(clickable(v) || field(v) == null ? v : field(v));
			break;
		}
		case "row":
		case "longrow":
			row(number(arg), w[0].equals("longrow"));
			break;
		case "type": {
			String[] p = arg.split("\\s+", 2);
			View v = find(p[0]);
			v = v instanceof EditText ? v : field(v);
			if (v == null) {
				throw new ScriptError(p[0] + " is no text field and labels none");
			}
			String text = p.length > 1 ? p[1] : "";
			v.requestFocus();
			((EditText) v).setText(text.replace("$captcha", String.valueOf(Captcha.last())));
			break;
		}
		case "pick": {
			String[] p = arg.split("\\s+");
			View v = find(p[0]);
			int n = number(p.length > 1 ? p[1] : "");
			if (!(v instanceof Spinner) || n > ((Spinner) v).getCount()) {
				throw new ScriptError(p[0] + " is no spinner with " + n + " items");
			}
			((Spinner) v).setSelection(n - 1);
			break;
		}
		case "back":
			back();
			break;
		case "picture":
			picture(arg);
			break;
		case "speak":
			speak(arg);
			break;
		case "wait":
			break;
		case "shot":
			shot(arg);
			break;
		default:
			throw new ScriptError("unknown action " + w[0]);
		}
	}

	private static int number(String s) {
		try {
			int n = Integer.parseInt(s.trim());
			if (n >= 1) {
				return n;
			}
		} catch (NumberFormatException e) {
			// told below
		}
		throw new ScriptError("a number from 1 is wanted, not \"" + s + "\"");
	}

	// ---- the activities ----

	private Frame top() {
		return stack.get(stack.size() - 1);
	}

	/** Builds and resumes the app's activity the intent names, or keeps an intent that leaves the app. */
	private void launch(Intent intent, int requestCode, Frame caller) throws Exception {
		Frame below = stack.isEmpty() ? null : top();
		Frame f = new Frame();
		f.intent = intent;
		f.requestCode = requestCode;
		f.caller = caller;
		String cls = appActivity(intent);
		if (below != null && below.activity != null && !below.stopped) {
			below.controller.pause();
		}
		stack.add(f);
		if (cls != null) {
			f.controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
			f.activity = f.controller.get();
			shadowOf(f.activity).setIsTaskRoot(false); // back finishes it, as before Android 12
			f.controller.setup();
		}
		if (below != null && below.activity != null && !below.stopped) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	/** The class of the app's activity that the intent starts, or null when it leaves the app. */
	private String appActivity(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c == null) {
			ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
			return r != null && app.getPackageName().equals(r.activityInfo.packageName) ? r.activityInfo.name : null;
		}
		return app.getPackageName().equals(c.getPackageName()) ? c.getClassName() : null;
	}

	/** Removes the frame; its result goes to the activity that asked for it, the one below resumes. */
	private void close(Frame f, int resultCode, Intent data) {
		boolean wasTop = f == top();
		stack.remove(f);
		if (f.activity != null && !f.activity.isDestroyed()) {
			if (!f.stopped) {
				f.controller.pause().stop();
			}
			f.controller.destroy();
		}
		Frame back = stack.isEmpty() ? null : top();
		boolean reenter = wasTop && back != null && back.activity != null && back.stopped;
		if (reenter) {
			back.controller.restart();
			back.stopped = false;
		}
		if (f.requestCode >= 0 && f.caller != null && f.caller.activity != null && stack.contains(f.caller)) {
			shadowOf(f.caller.activity).callOnActivityResult(f.requestCode, resultCode, data);
		}
		if (reenter) {
			back.controller.resume();
		}
	}

	/** Follows the activities the app started and the ones that finished, until nothing changes. */
	private void follow() throws Exception {
		boolean changed = true;
		while (changed && !stack.isEmpty()) {
			changed = false;
			Frame topmost = null;
			for (Frame f : stack) {
				topmost = f.activity != null ? f : topmost;
			}
			if (topmost != null) {
				ShadowActivity s = shadowOf(topmost.activity);
				List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
				for (ShadowActivity.IntentForResult r; (r = s.getNextStartedActivityForResult()) != null;) {
					started.add(0, r); // the shadow hands out the latest first
				}
				Frame caller = top();
				for (ShadowActivity.IntentForResult r : started) {
					launch(r.intent, r.requestCode, caller);
					changed = true;
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Frame f = stack.get(i);
				if (f.activity != null && (f.activity.isFinishing() || f.activity.isDestroyed())) {
					ShadowActivity s = shadowOf(f.activity);
					close(f, s.getResultCode(), s.getResultIntent());
					changed = true;
					break;
				}
			}
		}
	}

	/** Runs the main looper (its clock too) while the screen changes or the app's threads work. */
	private void settle() throws Exception {
		long start = System.currentTimeMillis();
		long quiet = start;
		long clock = SystemClock.uptimeMillis();
		String last = null;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			follow();
			if (!crashes.isEmpty()) {
				throw new AssertionError("the app crashed in a background thread", crashes.get(0));
			}
			String now = stack.size() + (stack.isEmpty() ? "" : screen());
			boolean busy = appThreadsBusy();
			long t = System.currentTimeMillis();
			if (busy || !now.equals(last)) {
				last = now;
				quiet = t;
			}
			if (t - quiet >= 300 && SystemClock.uptimeMillis() - clock >= 2500 || t - start > (busy ? 30000 : 5000)) {
				return;
			}
			Thread.sleep(20);
		}
	}

	/** Whether a thread other than this one runs the app's code. */
	private boolean appThreadsBusy() {
		String pkg = app.getPackageName() + ".";
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() != Thread.currentThread()) {
				for (StackTraceElement s : e.getValue()) {
					if (s.getClassName().startsWith(pkg)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// ---- the person's actions ----

	/** The windows of the top activity that are shown, its own first, the topmost last. */
	private List<View> windows() {
		List<View> out = new ArrayList<View>();
		Activity a = top().activity;
		if (a == null) {
			return out;
		}
		View decor = a.getWindow().getDecorView();
		out.add(decor);
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v != decor && v.getVisibility() == View.VISIBLE && owner(v.getContext()) == a) {
				out.add(v);
			}
		}
		return out;
	}

	private static Activity owner(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c instanceof Activity ? (Activity) c : null;
	}

	/** The shown view of that @idname or with that text (exact, else containing it), topmost window first. */
	private View find(String what) {
		List<View> ws = windows();
		Collections.reverse(ws);
		if (what.startsWith("@")) {
			String name = what.substring(1);
			boolean android = name.startsWith("android:");
			int id = app.getResources().getIdentifier(android ? name.substring(8) : name, "id",
					android ? "android" : app.getPackageName());
			for (View w : ws) {
				View v = id == 0 ? null : w.findViewById(id);
				if (v != null && v.isShown()) {
					return v;
				}
			}
			throw new ScriptError("no view " + what + " on the screen");
		}
		for (boolean exact : new boolean[] { true, false }) {
			for (View w : ws) {
				for (View v : shown(w)) {
					CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
					if (t != null && (exact ? t.toString().trim().equals(what) : t.toString().contains(what))) {
						return v;
					}
				}
			}
		}
		throw new ScriptError("nothing on the screen reads \"" + what + "\"");
	}

	/** Whether a tap on the view reaches a clickable view or a list row. */
	private static boolean clickable(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.isClickable() || c.getParent() instanceof AdapterView) {
				return true;
			}
		}
		return false;
	}

	/** The text field that a label names: the first shown one after it on the screen, or null. */
	private static EditText field(View label) {
		List<View> all = shown(label.getRootView());
		for (int i = all.indexOf(label) + 1; i > 0 && i < all.size(); i++) {
			if (all.get(i) instanceof EditText) {
				return (EditText) all.get(i);
			}
		}
		return null;
	}

	/** The shown views of the tree, in drawing order. */
	private static List<View> shown(View v) {
		List<View> all = new ArrayList<View>();
		if (v.isShown()) {
			all.add(v);
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				all.addAll(shown(((ViewGroup) v).getChildAt(i)));
			}
		}
		return all;
	}

	/** Clicks the view, or the first clickable view or list row it lies in. */
	private static void click(View v) {
		for (View c = v; c != null;) {
			if (c.isClickable()) {
				c.performClick();
				return;
			}
			ViewParent p = c.getParent();
			if (p instanceof AdapterView && !(p instanceof Spinner)) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				return;
			}
			c = p instanceof View ? (View) p : null;
		}
		v.performClick();
	}

	private void row(int n, boolean longPress) {
		AbsListView list = null;
		List<View> ws = windows();
		for (int i = ws.size() - 1; i >= 0 && list == null; i--) {
			for (View v : shown(ws.get(i))) {
				list = list == null && v instanceof AbsListView ? (AbsListView) v : list;
			}
		}
		if (list == null || n > list.getCount()) {
			throw new ScriptError(list == null ? "no list on the screen" : "the list has " + list.getCount() + " rows");
		}
		int p = n - 1;
		if (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()) {
			list.setSelection(p);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		View child = list.getChildAt(p - list.getFirstVisiblePosition());
		long id = list.getItemIdAtPosition(p);
		if (!longPress) {
			list.performItemClick(child, p, id);
		} else if (list.getOnItemLongClickListener() != null) {
			list.getOnItemLongClickListener().onItemLongClick(list, child, p, id);
		} else {
			throw new ScriptError("the list takes no long press");
		}
	}

	private void back() {
		Frame f = top();
		if (f.activity == null) {
			close(f, Activity.RESULT_CANCELED, null);
			return;
		}
		List<View> ws = windows();
		if (ws.size() > 1) {
			View w = ws.get(ws.size() - 1);
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.getWindow().getDecorView() == w) {
					d.onBackPressed();
					return;
				}
			}
			w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return;
		}
		f.activity.onBackPressed();
	}

	private void picture(String path) {
		Frame f = top();
		File file = new File(path).getAbsoluteFile();
		if (f.activity != null) {
			throw new ScriptError("no picture is asked for");
		}
		if (!file.isFile()) {
			throw new ScriptError("no file " + file);
		}
		close(f, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private void speak(String words) {
		List<View> ws = windows();
		for (int i = ws.size() - 1; i >= 0; i--) {
			View in = ws.get(i).findViewWithTag(RecognizerDialog.INPUT_TAG);
			View ok = ws.get(i).findViewWithTag(RecognizerDialog.OK_TAG);
			if (in instanceof TextView && ok != null && in.isShown()) {
				((TextView) in).setText(words);
				ok.performClick();
				return;
			}
		}
		throw new ScriptError("no speech dialog is shown");
	}

	// ---- what the screen shows ----

	private void show() {
		StringBuilder b = new StringBuilder();
		if (stack.isEmpty()) {
			b.append("== (the app is closed)\n");
		} else {
			b.append(screen());
		}
		Toast t = ShadowToast.getLatestToast();
		if (t != null && t != lastToast) {
			lastToast = t;
			b.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		System.out.print(b);
		System.out.flush();
	}

	private String screen() {
		Frame f = top();
		StringBuilder b = new StringBuilder();
		if (f.activity == null) {
			Intent i = f.intent;
			return b.append("== outside the app: ").append(i.getAction()).append(i.getType() == null ? "" : " " + i.getType())
					.append(" (answer: picture FILE, or back)\n").toString();
		}
		b.append("== ").append(f.activity.getClass().getSimpleName()).append(" \"").append(f.activity.getTitle()).append("\"\n");
		List<View> ws = windows();
		for (int i = 0; i < ws.size(); i++) {
			if (i > 0) {
				b.append(ws.get(i).getClass().getSimpleName().contains("Popup") ? "-- popup\n" : "-- dialog\n");
			}
			texts(ws.get(i), b);
		}
		return b.toString();
	}

	private void texts(View v, StringBuilder b) {
		if (!v.isShown()) {
			return;
		}
		ViewParent p = v.getParent();
		if (p instanceof AdapterView && !(p instanceof Spinner)) {
			StringBuilder r = new StringBuilder();
			for (View c : shown(v)) {
				String line = describe(c, false);
				r.append(line == null ? "" : " " + line);
			}
			b.append("  row ").append(((AdapterView<?>) p).getPositionForView(v) + 1).append(':').append(r).append('\n');
			return;
		}
		String line = describe(v, true);
		if (line != null) {
			b.append("  ").append(line).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), b);
			}
		}
	}

	/** One view as a line: text, [field] or [(hint)], <button>, [x] check box, (tap) for other clickables. */
	private String describe(View v, boolean withId) {
		String id = "";
		if (withId && v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) { // a resource id, not a generated one
			try {
				String pkg = app.getResources().getResourcePackageName(v.getId());
				id = " @" + (pkg.equals("android") ? "android:" : "") + app.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				// an id the resources do not name
			}
		}
		if (!(v instanceof TextView)) {
			if (v instanceof Spinner) {
				return "(spinner, " + ((Spinner) v).getCount() + " items)" + id;
			}
			return v.isClickable() && !id.isEmpty() && !(v instanceof AdapterView) ? "(tap)" + id : null;
		}
		TextView t = (TextView) v;
		String text = t.getText().toString().trim().replaceAll("(\\s*\\n)+\\s*", " / ");
		if (v instanceof EditText) {
			return "[" + (text.isEmpty() && t.getHint() != null ? "(" + t.getHint() + ")" : text) + "]" + id;
		}
		if (v instanceof CompoundButton) {
			return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text + id;
		}
		if (v instanceof Button) {
			return "<" + text + ">" + id;
		}
		return text.isEmpty() ? null : text + id;
	}

	/** Draws the top activity's screen and its shown dialogs and popups into a PNG. */
	private void shot(String name) throws Exception {
		File file = new File(name);
		if (!file.isAbsolute()) {
			file = new File(shots, name);
		}
		List<View> ws = windows();
		if (ws.isEmpty()) {
			throw new ScriptError("no screen of the app is shown");
		}
		View decor = ws.get(0);
		int width = decor.getWidth() > 0 ? decor.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
		int height = decor.getHeight() > 0 ? decor.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View w : ws) {
			int x = 0;
			int y = 0;
			if (w != decor && w.getLayoutParams() instanceof WindowManager.LayoutParams) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
					canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
				}
				boolean centred = lp.gravity == 0 || lp.gravity == Gravity.CENTER;
				x = centred || (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? (width - w.getWidth()) / 2 : lp.x;
				y = centred || (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? (height - w.getHeight()) / 2 : lp.y;
			}
			canvas.save();
			canvas.translate(x, y);
			w.draw(canvas);
			canvas.restore();
		}
		if (file.getAbsoluteFile().getParentFile() != null) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file.getPath());
	}
}
