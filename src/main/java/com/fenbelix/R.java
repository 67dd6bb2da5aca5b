package com.fenbelix;

public final class R {
  private R() {}
}
