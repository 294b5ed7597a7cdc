// Stands in for the platform's com.google.android.gles_jni.GLImpl, the GL 1.x binding whose class
// init loads native code. EGL10's constants are EGLContextImpl objects and each builds a GLImpl, so
// this empty GL (first on the test class path) lets EGL10 load on a plain JVM.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Unlike the platform GLImpl, it offers none of the GL10 or GL11 methods.
 */
public class GLImpl implements GL {
}
