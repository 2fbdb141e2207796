package de.melrato.sbm;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
