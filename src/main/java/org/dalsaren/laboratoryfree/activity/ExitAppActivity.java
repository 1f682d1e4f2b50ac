/*
 * An activity with no layout whose only job is to end the app's task as soon as it is created.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Ends the app. AppUtil.exitApp starts it with FLAG_ACTIVITY_CLEAR_TASK, so it is the only screen
 * left in the app's task; it finishes at once and takes the task with it.
 */
public class ExitAppActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity is fully created before it finishes.
        finishAndRemoveTask();
    }
}
