package com.zenrivan.android;

import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.webkit.WebView;

import org.junit.Test;

import java.util.Map;

/**
 * The app's start on this machine: Robolectric is the host, the API stand-in in stubs/ the server.
 * Launches the launcher activity and prints what its first screen shows.
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        final MainTabsActivity main = launch();
        waitFor(() -> rowNames(main).size() > 1);

        System.out.println("API stand-in: " + stub.baseUrl());
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Toolbar: " + (main.getSupportActionBar().isShowing() ? "shown" : "hidden"));
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        for (String row : rowNames(main)) {
            System.out.println("Location: " + row);
        }
        WebView page = main.findViewById(R.id.browsewebview);
        System.out.println("Main page: " + shadowOf(page).getLastLoadedUrl());
        for (Map.Entry<String, String> header : shadowOf(page).getLastAdditionalHttpHeaders().entrySet()) {
            System.out.println("  " + header.getKey() + ": " + header.getValue());
        }
    }
}
