/*
 * Activity that runs only the base onCreate; it sets no content view and adds no behavior.
 */
package com.dalvavia.g3;

import android.app.Activity;
import android.os.Bundle;

public class FakeLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
