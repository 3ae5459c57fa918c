package com.bradabex.minibiblecollege;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bradabex.codebase.R;
import com.bradabex.codebase.SideMenuActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void launcherListsLanguagesThenOpensMainScreen() {
        SideMenuActivity main = chooseLanguage(0);
        ListView list = (ListView) main.findViewById(R.id.listView);
        waitFor(() -> list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(texts(main.getWindow().getDecorView()).contains("The Gospel of Mark"));
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
