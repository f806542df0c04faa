/*
 * Clears three static singleton fields: Notifier.instance directly, and the ModelUser and
 * EldeRenServiceManager fields by name through reflection. Renaming either of the named fields
 * makes clear throw NoSuchFieldException during test setup.
 */
package com.dortalor.android.smoke;

import com.dortalor.android.smoke.model.ModelUser;
import com.dortalor.android.smoke.notification.Notifier;
import com.dortalor.android.smoke.service.EldeRenServiceManager;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from test to test while each test gets a new Application, so
 * the app's per-process singletons are dropped before each test.
 */
public final class Singletons {

    public static void reset() throws Exception {
        Notifier.instance = null;
        clear(ModelUser.class, "mModelUser");
        clear(EldeRenServiceManager.class, "instance");
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // setAccessible allows the write to a private field, and the null target works because the
        // field is static.
        field.setAccessible(true);
        field.set(null, null);
    }
}
