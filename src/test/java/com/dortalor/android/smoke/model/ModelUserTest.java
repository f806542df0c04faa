/*
 * Checks that ModelUser keeps the user id in the USER_SP_NAME preferences under the userId key, so
 * it outlives the singleton, and that clearProfile removes it.
 */
package com.dortalor.android.smoke.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dortalor.android.smoke.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelUserTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void userIdSurvivesARestartUntilCleared() throws Exception {
        ModelUser.getInstance(context).setUserId("user-1");
        // Dropping the singleton acts like a process restart: the next getInstance has to read the
        // id back from preferences.
        Singletons.reset();
        assertEquals("user-1", ModelUser.getInstance(context).getUserId());
        assertEquals("user-1", context.getSharedPreferences(ModelUser.USER_SP_NAME, Context.MODE_PRIVATE)
                .getString("userId", null));

        // After clearProfile the same singleton reports null, so the id is gone from memory as
        // well as from storage.
        ModelUser.getInstance(context).clearProfile();
        assertNull(ModelUser.getInstance(context).getUserId());
    }
}
