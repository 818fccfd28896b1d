/*
 * A Robolectric test checks that the running Application is the app class and resolves the
 * package's launch intent. It then builds gameactivity through setup, which runs create, start and
 * resume. Finally it drains the main looper and checks that the activity either has focus or is
 * not finishing.
 */
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixvetor.myteam2k26v2.app;
import com.ixvetor.myteam2k26v2.gameactivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the program: the manifest's Application, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof app);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        gameactivity activity = Robolectric.buildActivity(gameactivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.hasWindowFocus() || !activity.isFinishing());
    }
}
