/*
 * Launches the app on a 360 by 1000 dp screen and checks that the start screen shows the news
 * section heading, three labels taken from string resources and one fixed article title. Each
 * assertion uses the whole list of shown texts as its message, so a failure prints what the screen
 * held.
 */
package de.brarato.youandme;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class StartActivityTest {

    @Test
    public void homeScreenShowsNewsWebsitesAndAddressBook() throws Exception {
        Activity activity = AppLauncher.launch();
        // Reading from the decor view counts texts anywhere in the window, not only in the
        // activity's content view.
        List<String> texts = AppLauncher.shownTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.Start_SectionNews)));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.Start_LabelNAC_TextLabel)));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.Start_LabelAddressbook_TextLabel)));
        // language de: the Humanitas rows
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.Start_LabelHumanitas_DetailTextLabel)));
        // the articles come from the news download
        assertTrue(texts.toString(), texts.contains("Gottesdienst mit dem Bezirksapostel Schweiz"));
    }
}
