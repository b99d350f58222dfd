package com.sap.mobile.hcm.hrapprovals;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
