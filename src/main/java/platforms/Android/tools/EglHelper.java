/*
 * Wraps the EGL 1.0 calls that set up an OpenGL ES context on the default display, attach it to a
 * window surface, present frames and tear everything down. The fields are shared state: start
 * fills in the display, config and context; createSurface replaces the surface and makes the
 * context current; swap presents; finish releases them in reverse order. Calls are expected in the
 * order start, createSurface, any number of swap calls, then finish.
 */
package platforms.Android.tools;

import LorlaTro.tools.Log;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EglHelper {
	private EGL10	 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLSurface mEglSurface;
	private EGLConfig  mEglConfig;
	private EGLContext mEglContext;

	/**
	 * The context is created with no shared context and no attribute list, and mEglSurface is
	 * cleared so that the next createSurface has no old surface to destroy.
	 */
	public void start(int[] configSpec){
        Log.d("EglHelper.start()");
        /*
         * Get to the default display.
         */
        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);


        /*
         * We can now initialize EGL for that display.
         */
        int[] version = new int[2];
        mEgl.eglInitialize(mEglDisplay, version);
        mEglConfig = chooseConfig(configSpec);

        /*
         * Create an EGL context.
         */
        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
        mEglSurface = null;
	}

	 /**
	  * Queries twice: first with a null array to count the configs matching configSpec, then with
	  * an array of that size to fetch them, and returns the first. At least one config must match;
	  * with none, allconf has length 0 and allconf[0] throws ArrayIndexOutOfBoundsException.
	  */
	 private EGLConfig chooseConfig(int[] configSpec) {
        int[] num_config = new int[1];
        mEgl.eglChooseConfig(mEglDisplay, configSpec, null, 0, num_config);
        
        EGLConfig[] allconf = new EGLConfig[num_config[0]];
        mEgl.eglChooseConfig(mEglDisplay, configSpec, allconf, allconf.length, num_config);
        return allconf[0];
	 }

	 public GL createSurface(SurfaceHolder surfaceHolder) {
        Log.d("EglHelper.createSurface()");
	            // The context is released from the old surface before that surface is destroyed,
	            // so the new window surface can then be made current with the same context.
	            if (mEglSurface != null)
        {
            /*
            * Unbind and destroy the old EGL surface, if
                * there is one.
                        */
            mEgl.eglMakeCurrent(mEglDisplay,
                        EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        }
        
        
	   
        /*
        * Create an EGL surface we can render into.
                */
        
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig,
                surfaceHolder, null);

        /*
        * Before we can issue GL commands, we need to make sure
                * the context is current and bound to a surface.
                */
        mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        return mEglContext.getGL();
	 }

	 public boolean swap() {
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
        
        /*
		 * Always check for EGL_CONTEXT_LOST, which means the context
		 * and all associated data were lost.
		 */
		 int error = mEgl.eglGetError();
		 return error != EGL11.EGL_CONTEXT_LOST;
    }

	 /**
	  * Each handle is released only if set and is then nulled, so calling finish twice, or before
	  * start, does nothing. The surface is unbound before it is destroyed, and the display is
	  * terminated last.
	  */
	 public void finish() {
        Log.d("EglHelper.finish()");
		 if (mEglSurface != null) {
			 mEgl.eglMakeCurrent(mEglDisplay,
						  EGL10.EGL_NO_SURFACE,
						  EGL10.EGL_NO_SURFACE,
						  EGL10.EGL_NO_CONTEXT);
             Log.d("eglDestroySurface()");
			 mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			 mEglSurface = null;
		 }
		 if (mEglContext != null) {
		     Log.d("eglDestroyContext()");
			 mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			 mEglContext = null;
		 }
		if (mEglDisplay != null) {
		    Log.d("eglTerminate()");
		    mEgl.eglTerminate(mEglDisplay);
		    mEglDisplay = null;
		}
	}

	/**
	 * Logs the colour, depth and other attributes of a config. The && chain skips every query
	 * after the first failed one, and only an error is logged. The value array is reused, so each
	 * result is copied out right after its query.
	 */
	private void printConf(EGLConfig conf) {
		boolean rc = true;
		int[] value = new int[1];
		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_RED_SIZE, value);
		int r = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_GREEN_SIZE, value);
		int g = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_BLUE_SIZE, value);
		int b = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_ALPHA_SIZE, value);
		int a = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_DEPTH_SIZE, value);
		int EGL_DEPTH_SIZE_RES = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_BUFFER_SIZE, value);
		int EGL_BUFFER_SIZE_RES = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_LEVEL, value);
		int EGL_LEVEL_RES = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_SAMPLES, value);
		int EGL_SAMPLES_RES = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_SAMPLE_BUFFERS, value);
		int EGL_SAMPLE_BUFFERS_RES = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_MAX_PBUFFER_WIDTH, value);
		int EGL_MAX_PBUFFER_WIDTH_RES = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_MAX_PBUFFER_HEIGHT, value);
		int EGL_MAX_PBUFFER_HEIGHT_RES = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_SURFACE_TYPE, value);
		int EGL_SURFACE_TYPE_RES = value[0];

		rc = rc && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_TRANSPARENT_TYPE, value);
		int EGL_TRANSPARENT_TYPE_RES = value[0];
		
		if (rc == false) {
			Log.e("error getting config :(", (Throwable) null);
		} else {
			Log.d(""+r+":"+g+":"+b+":"+a+"; EGL_DEPTH_SIZE="+EGL_DEPTH_SIZE_RES+
					"; EGL_BUFFER_SIZE="+EGL_BUFFER_SIZE_RES+
					"; EGL_LEVEL="+EGL_LEVEL_RES+
					"; EGL_SAMPLES="+EGL_SAMPLES_RES+
					 "; EGL_SAMPLE_BUFFERS="+EGL_SAMPLE_BUFFERS_RES+
					 "; EGL_MAX_PBUFFER_WIDTH="+EGL_MAX_PBUFFER_WIDTH_RES+
					 "; EGL_MAX_PBUFFER_HEIGHT="+EGL_MAX_PBUFFER_HEIGHT_RES+
					 "; EGL_SURFACE_TYPE="+EGL_SURFACE_TYPE_RES+
					 "; EGL_TRANSPARENT_TYPE="+EGL_TRANSPARENT_TYPE_RES);
		}
	}


	
}
