/*
 * Declares the contract for an audio player driven by load, play, stop, seekTo, setVolume and
 * release, which reports state, progress and retry counts to one Listener.
 */
package net.landezo.app;

public interface AudioPlayer {
  enum PlayerState {
    LOADING,
    PLAYING,
    ENDED,
    PAUSED,
    STOPPED,
    ERROR
  }

  interface Listener {
    void onProgress(long position, long duration);
    void onStateChanged(PlayerState state, long position, long duration);
    void onRetry(int count);
  }

  void setListener(Listener listener);
  void load(String url);
  void play();
  void stop();
  void seekTo(int seconds);
  void release();
  void setVolume(float volume);
}
