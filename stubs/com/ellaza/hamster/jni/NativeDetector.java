/*
 * Stand-in for the native ADAS library com.ellaza.hamster.jni (a .so that can't be had here):
 * plain Java that computes its answers from the frame's pixels.
 */
package com.ellaza.hamster.jni;

/**
 * A detector engine the detector threads run.
 */
public abstract class NativeDetector extends NativeDecoder {
}
