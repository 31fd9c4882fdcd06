package tr.com.obvevik.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric (the host here) and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        System.out.println("---- MainActivity ----\n" + Screen.text(Screen.root(Screen.start())));
    }
}
