package com.bradabex.minibiblecollege;

import android.app.Activity;
import android.widget.ListView;

import com.bradabex.codebase.R;
import com.bradabex.codebase.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): the backend replacement on loopback, then the launcher on
 * Robolectric, printing what each screen shows from the language list to the main screen.
 * Surefire runs it only when asked for by name.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView languages = settings.findViewById(R.id.listView);
        waitFor(() -> languages.getAdapter().getCount() > 0);
        System.out.println("Language list: " + texts(languages));

        Activity main = chooseLanguage(0);
        ListView rows = (ListView) main.findViewById(R.id.listView);
        waitFor(() -> rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        System.out.println("Main screen (" + main.getClass().getSimpleName() + "), first tab: " + texts(main.findViewById(R.id.content_frame)));
        System.out.println("Side menu: " + texts(main.findViewById(R.id.menuList)));
    }
}
