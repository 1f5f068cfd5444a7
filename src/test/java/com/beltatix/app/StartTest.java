/*
 * Pins the whole launcher-start description: the home page in the device language, here en, the
 * home tab selected, the splash up, and the offline screen and video hidden.
 */
package com.beltatix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsSplashOverHomePageInDeviceLanguage() {
        assertEquals("loaded: https://storybook.example/?lang=en\ntab: nav_home\nsplash: shown"
                + "\noffline screen: hidden\nvideo: hidden", Start.describe(Start.launch("")));
    }
}
