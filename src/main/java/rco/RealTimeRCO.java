package rco;

/* These are the required methods in order to be able to receive realtime
   updates from other applications. */
public interface RealTimeRCO {
  /**
   * Receives one update pushed from another application as an id, a value and a message.
   */
  public void update(int id, int value, String message);
}
