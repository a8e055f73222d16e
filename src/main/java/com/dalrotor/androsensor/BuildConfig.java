package com.dalrotor.androsensor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
