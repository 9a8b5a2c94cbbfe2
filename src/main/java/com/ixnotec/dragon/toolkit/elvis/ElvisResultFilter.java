package com.ixnotec.dragon.toolkit.elvis;

/**
 * Filter that takes a recognition result and returns the result to use in its place.
 */
public interface ElvisResultFilter {
  /**
   * Called with one recognition result. The value it returns is used in place of that result.
   */
  public ElvisResult applyFilter(ElvisResult result);
}
