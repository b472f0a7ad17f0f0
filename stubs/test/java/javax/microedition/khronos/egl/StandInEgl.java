// Stand-in for the device's EGL and OpenGL ES 1.x renderer: one display, one config, surfaces and
// contexts as plain objects; a context's GL is one object implementing GL10, GL11 and GL11Ext that
// hands out texture and buffer names, answers glGetString, reports no errors and draws nothing.
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class StandInEgl implements EGL10 {
    private static final AtomicInteger NAMES = new AtomicInteger(1);
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };

    /** The GL that every context hands out. */
    public static final GL GL_INSTANCE = (GL) Proxy.newProxyInstance(StandInEgl.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    String name = m.getName();
                    if (name.equals("glGetString")) {
                        int what = (Integer) args[0];
                        return what == GL10.GL_EXTENSIONS ? "GL_OES_draw_texture GL_ARB_vertex_buffer_object"
                                : what == GL10.GL_VERSION ? "OpenGL ES-CM 1.1" : "Host stand-in renderer";
                    }
                    if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
                        int n = (Integer) args[0];
                        for (int i = 0; i < n; i++) {
                            if (args[1] instanceof IntBuffer) ((IntBuffer) args[1]).put(NAMES.getAndIncrement());
                            else ((int[]) args[1])[(Integer) args[2] + i] = NAMES.getAndIncrement();
                        }
                        return null;
                    }
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("equals")) return proxy == args[0];
                    if (name.equals("toString")) return "StandInGL";
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == float.class) return 0f;
                    return null;
                }
            });

    static class Context extends EGLContext {
        public GL getGL() {
            return GL_INSTANCE;
        }
    }

    public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] configs, int size, int[] num) {
        if (configs != null && size > 0) configs[0] = CONFIG;
        num[0] = 1;
        return true;
    }
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return true; }
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) { return new Context(); }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return new EGLSurface() { }; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] attribs) { return new EGLSurface() { }; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] attribs) { return new EGLSurface() { }; }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attr, int[] value) { value[0] = 0; return true; }
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] num) { return eglChooseConfig(d, null, configs, size, num); }
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int which) { return EGL_NO_SURFACE; }
    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay d, int[] version) { if (version != null) { version[0] = 1; version[1] = 0; } return true; }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return true; }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attr, int[] value) { return true; }
    public String eglQueryString(EGLDisplay d, int name) { return "1.0"; }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attr, int[] value) { return true; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglTerminate(EGLDisplay d) { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
