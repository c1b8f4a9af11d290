/*
 * Builds FakeLauncherActivity through its full lifecycle and checks that it stays open with an
 * empty content view.
 */
package com.dalvavia.g3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FakeLauncherActivityTest {
    @Test
    public void startsAsDeclaredAndShowsNoView() {
        FakeLauncherActivity activity = Robolectric.buildActivity(FakeLauncherActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());
    }
}
