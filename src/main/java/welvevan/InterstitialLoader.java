/*
 * Loader abstraction whose single load method takes an InterstitialCallback.
 */
package welvevan;

public interface InterstitialLoader { void load(InterstitialCallback callback); }
