/*
 * Launches the app's launcher activity under Robolectric and lists the visible, non-empty texts of
 * its window. launch resolves the activity class from the package's launch intent, drives it
 * through setup and then drains the main looper, after which shownTexts walks the view tree
 * depth-first from the given root.
 */
package de.brarato.youandme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does, from the launcher intent of its package, and reads its screen. */
final class AppLauncher {

    private AppLauncher() {
    }

    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Needs a launcher activity in the manifest; otherwise the intent is null and the next
        // line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() moves the activity through create, start and resume and makes it visible, so its
        // views are attached before they are read.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs the tasks already queued on the main looper, such as work posted during setup,
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the shown text views, in the order of the view tree. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view ends the walk for its whole subtree, even where its children are
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels never enter the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, which puts a parent's own text before its
            // children's texts.
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
