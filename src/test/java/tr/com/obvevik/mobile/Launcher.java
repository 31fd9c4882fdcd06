package tr.com.obvevik.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric (the host here) and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.until(() -> !activity.products.isEmpty() && activity.cities.length() > 0);
        System.out.println("---- MainActivity ----\n" + Screen.text(activity.getWindow().getDecorView()));
    }
}
