/*
 * Checks the first screen after launch: its action bar, its two tabs, and the main web page loaded
 * with the language header from constants.getLangISO3 and a Wi-Fi SSID header whose value is not
 * checked. The location list fills asynchronously, so the test waits for more than one row before
 * comparing every row name in order.
 */
package com.zenrivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.webkit.WebView;

import com.zenrivan.android.config.constants;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheMainPageAndTheFeaturedLocations() throws Exception {
        final MainTabsActivity main = launch();

        assertNotNull(main.getSupportActionBar());
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());
        WebView page = main.findViewById(R.id.browsewebview);
        assertEquals("https://www.songrequest.example/mobile/indextab_v10.html", shadowOf(page).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
        assertEquals(constants.getLangISO3(), headers.get("X-PMS-Language"));
        assertTrue(headers.containsKey("X-PMS-WIFISSID"));

        waitFor(() -> rowNames(main).size() > 1);
        assertEquals(Arrays.asList("YOUR PLAYLIST", "Harbour Cafe", "North Star Bar", "Seaside Diner"), rowNames(main));
    }
}
