package com.calsatro.stubs;

import android.view.Surface;
import android.view.SurfaceView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

/**
 * The phone's display surfaces, which the host (Robolectric) has none of: each SurfaceView's
 * holder gives a Surface that is not valid, as a phone's is before its window is drawn, where
 * Robolectric's own holder gives none.
 */
@Implements(SurfaceView.class)
public class ShadowPhoneSurfaceView extends ShadowSurfaceView {

    public ShadowPhoneSurfaceView() throws ReflectiveOperationException {
        Field holder = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
        holder.setAccessible(true);
        holder.set(this, new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        });
    }
}
