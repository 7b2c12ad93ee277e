package com.example.xingtai110;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
