/*
 * Sends showDialog, dismissDialog and removeDialog on every Activity straight to the framework's
 * own Activity code instead of Robolectric's dialog bookkeeping. Managed dialogs are then created,
 * prepared, dismissed and kept across recreation by the framework itself.
 */
package com.teldeto.deutschrap;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Lets Android's own managed dialogs run: Robolectric's ShadowActivity keeps them in a map of its own, prepares
 * a dialog only when it creates it, does not dismiss it on removeDialog and neither saves nor restores it when
 * the activity is recreated. Set for all tests in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
