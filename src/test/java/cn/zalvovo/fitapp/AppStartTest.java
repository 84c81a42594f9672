/*
 * Starts MainActivity and checks that the welcome text shows while no home fragment exists, and
 * that after 2.5 s the home fragment's view sits in the main container.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

    @Test
    public void welcomeThenHome() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView welcome = activity.findViewById(R.id.welcome_fal);
        assertEquals("@welcome.example", welcome.getText().toString());
        assertEquals(null, home());
        idle(2500);
        assertSame(activity.findViewById(R.id.main), home().getView().getParent());
    }
}
