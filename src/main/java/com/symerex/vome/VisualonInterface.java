package com.symerex.vome;

/**
 * Callbacks receive MKPlayerInterface, which itself extends this interface. Java allows the cycle,
 * and it lets a listener call the Mediakit, Symerex and Visualon methods on the player without a
 * cast.
 */
public interface VisualonInterface
{
  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
  public void setOnCompletionListener(OnCompletionListener listener);
  public void setOnErrorListener(OnErrorListener listener);
  public void setOnInfoListener(OnInfoListener listener);
  public void setOnPreparedListener(OnPreparedListener listener);
  public void setOnSeekCompleteListener(OnSeekCompleteListener listener);
  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
  /**
   * Interfaces nested in an interface are implicitly public and static. Each one is implemented as
   * VisualonInterface.OnBufferingUpdateListener and so on, with no enclosing instance needed.
   */
  public interface OnBufferingUpdateListener
  {
    /**
     * Called to update status in buffering a media stream.
     * @param mp the player the update pertains to
     * @param percent the percentage (0-100) of the content that has been
     *                buffered or played thus far
     */
    void onBufferingUpdate(MKPlayerInterface mp, int percent);
  }

  /**
   * Interface definition for a callback to be invoked when playback of
   * a media source has completed.
   */
  public interface OnCompletionListener
  {
    /**
     * Called when the end of a media source has been reached during playback.
     * @param mp the player that reached the end of the file
     */
    void onCompletion(MKPlayerInterface mp);
  }

  /**
   * Interface definition of a callback to be invoked when there
   * has been an error.
   */
  public interface OnErrorListener
  {
    /**
     * Called to indicate an error.
     * @param mp      the player the error pertains to
     * @param what    the type of error that has occurred
     * @param extra   an extra code, specific to the error
     * @return True if the method handled the error, false if it didn't.
     */
    boolean onError(MKPlayerInterface mp, int what, int extra);
  }

  /**
   * Interface definition of a callback to be invoked to communicate some
   * info and/or warning about the media or its playback.
   */
  public interface OnInfoListener
  {
    /**
     * Called to indicate an info or a warning.
     *
     * @param mp      the player the info pertains to.
     * @param what    the type of info or warning.
     * @param extra an extra code, specific to the info.
     * @return True if the method handled the info, false if it didn't.
     */
    boolean onInfo(MKPlayerInterface mp, int what, int extra);
  }

  /**
   * Interface definition of a callback to be invoked when the
   * media source is ready for playback.
   */
  public interface OnPreparedListener
  {
    /**
     * Called when the media file is ready for playback.
     * @param mp the player that is ready for playback
     */
    void onPrepared(MKPlayerInterface mp);
  }

  /**
   * Interface definition of a callback to be invoked indicating
   * the completion of a seek operation.
   */
  public interface OnSeekCompleteListener
  {
    /**
     * Called to indicate the completion of a seek operation.
     * @param mp the player that issued the seek operation
     */
    void onSeekComplete(MKPlayerInterface mp);
  }

  /**
   * Interface definition of a callback to be invoked when the
   * video size is first known or updated
   */
  public interface OnVideoSizeChangedListener
  {
    /**
     * Called to indicate the video size
     *
     * @param mp the player associated with this callback
     * @param width the width of the video
     * @param height the height of the video
     */
    void onVideoSizeChanged(MKPlayerInterface mp, int width, int height);
  }
}
