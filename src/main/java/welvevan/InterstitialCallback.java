/*
 * Callback interface delivering an AlbumSnapshot through its single onResult method.
 */
package welvevan;

public interface InterstitialCallback { void onResult(AlbumSnapshot result); }
