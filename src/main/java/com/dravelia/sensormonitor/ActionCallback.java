package com.dravelia.sensormonitor;

/**
 * Represents an action to be performed when something is clicked, etc.
 */
public interface ActionCallback {
  /**
   * Single abstract method, so a lambda can implement it.
   */
  void action(TestFrame frame, int action);
}
