package ru.aldavio;

import android.hardware.Camera;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's own shadows, with a handle on what the tests need to reach. */
public final class HostShadows {
    private HostShadows() {
    }

    /** Keeps the camera last opened, so a test can feed it preview frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        public static Camera last;

        @Implementation
        protected static Camera open() {
            return last = ShadowCamera.open();
        }
    }

    /** Counts the flushes of the cookie store. */
    @Implements(CookieManager.class)
    public static class FlushedCookies {
        public static int flushes;
        private static final CookieManager store = new RoboCookieManager() {
            @Override
            public void flush() {
                flushes++;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return store;
        }
    }
}
