// Stand-in for the host's javax.microedition.khronos.egl.EGLContext (same API): android-all's copy loads
// the native EGL library at class init, which the host run lacks. getEGL() hands out StandInEgl. Test side only.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new StandInEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
