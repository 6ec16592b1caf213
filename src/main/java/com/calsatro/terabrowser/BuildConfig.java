package com.calsatro.terabrowser;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
