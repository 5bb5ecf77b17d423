package unnamed;

/**
 * Called when a connection attempt fails, with the result describing the failure.
 */
public interface ConnectionFailedListener {
  void onConnectionFailed(Jl connectionResult);
}
