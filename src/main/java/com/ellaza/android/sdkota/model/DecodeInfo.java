package com.ellaza.android.sdkota.model;

/**
 * The unpacked pack file of a plugin.
 */
public class DecodeInfo extends DexFileInfo {
}
