package com.google.android.a;

/**
 * Stand-in for the media player library, which no registry here serves: a player error. Field a is
 * its type: 0 a source error, 2 an unexpected one.
 */
public class e_2 extends Exception {
  public final int a;

  public e_2(int type, Throwable cause) {
    super(cause);
    a = type;
  }

  public Exception a() {
    return (Exception) getCause();
  }
}
