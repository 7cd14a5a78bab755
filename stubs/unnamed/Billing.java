package unnamed;

/**
 * Stand-in for the phone's billing service, which cannot be had here. It never takes a payment,
 * so the full version is never bought.
 */
public final class Billing {
  private static boolean bought = false;
  
  /** Asks to buy the full version; true only once it is bought. */
  public static boolean buy() {
    return bought;
  }
}
