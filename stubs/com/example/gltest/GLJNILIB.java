/*
 * Stand-in for the native GL helper library that SceneRenderer and GlRenderer call, which can't
 * be had. Only the calls that they make, done in Java where Android has a counterpart.
 */
package com.example.gltest;

import android.opengl.EGL14;

public class GLJNILIB {
    /**
     * Qualcomm's tiling extension has no Java counterpart: does nothing.
     */
    public static void setStartQcom(int x, int y, int width, int height) {
    }

    /**
     * Qualcomm's tiling extension has no Java counterpart: does nothing.
     */
    public static void setEndQcom() {
    }

    /**
     * Keeps the current draw surface's contents between swaps, as the renderers draw on top of
     * the last frame.
     */
    public static void setPreserveAttrib() {
        EGL14.eglSurfaceAttrib(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW),
                EGL14.EGL_SWAP_BEHAVIOR, EGL14.EGL_BUFFER_PRESERVED);
    }
}
