package com.belmeno.tgpa.bgdownload;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
