package tv.tellazo.com;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=AppStart`. It starts
 * MainActivity with a validated network and prints what the viewer would see. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        AppHost app = AppHost.start(true);
        System.out.println("Main page: " + app.lastUrl());
        System.out.println("Footer: [" + app.footer(0).getText() + "] [" + app.footer(1).getText() + "]");
    }
}
