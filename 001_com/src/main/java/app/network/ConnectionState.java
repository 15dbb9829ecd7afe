/*
 * Connection states, each flagged as connected or not; only CONNECTED is.
 */
package app.network;

public enum ConnectionState {
   CONNECTED(true),
   DISCONNECTING(false),
   DISCONNECTED(false);

   public final boolean connected;

   private ConnectionState(boolean connected) {
      this.connected = connected;
   }
}
