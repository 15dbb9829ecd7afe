package com.valdetra.datacapture.barinternal;

/**
 * Numbered choices used to select the TensorFlow Lite delegate.
 */
public final class DelegateChoices{
  /**
   * The available one-based choices.
   */
  public static final int[] choices = new int[]{1, 2, 3, 4};

  /**
   * Converts a one-based choice to a zero-based index; zero is rejected.
   */
  public static int toIndex(int choice){
    // Choice 1 gives index 0 and choice 4 gives 3. Zero throws a NullPointerException.
    if (choice != 0) {
      return choice - 1;
    }
    throw null;
  }
}
