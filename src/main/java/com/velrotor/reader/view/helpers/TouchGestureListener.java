/*
 * Shows a button overlay when the user touches the view and hides it again after a period with no
 * touches. onTouch feeds each event to the gesture detector and pushes the fade-out deadline
 * forward. If the overlay is hidden, it starts a thread that posts a fade-in of the
 * articles_buttons_layout view to the controller's handler. When that fade-in ends, its listener
 * starts a timer thread that waits until the deadline passes and then posts a fade-out, whose
 * listener hides the view and clears the showing flag. stop() interrupts and drops both threads,
 * and each listener checks its thread before acting on it.
 */
package com.velrotor.reader.view.helpers;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.SimpleAnimationListener;
import com.velrotor.reader.utilities.ThreadUtilities;

import java.lang.ref.SoftReference;

public class TouchGestureListener implements View.OnTouchListener, ResetListener {
  private final static String TAG = TouchGestureListener.class.toString();
  /**
   * Milliseconds of inactivity before the fade-out; also the length of each sleep while the timer
   * waits.
   */
  private final long delay;
  private final GestureDetector gestureDetector;
  private final FadeViewController fadeViewController;
  /**
   * Deadline for the fade-out, written on the UI thread by reset() and read by the timer thread,
   * hence volatile.
   */
  private volatile long startFadeOutTime = 0;
  /**
   * Last MotionEvent action seen; -1 until the first touch.
   */
  private int action = -1;
  /**
   * Thread that loads and posts the fade-in; while it is set and not interrupted, the fade-in
   * listener goes on to start the fade-out timer.
   */
  private Thread runningThread = null;
  /**
   * Thread that waits for the deadline and posts the fade-out; while it is set and not
   * interrupted, the fade-out listener clears the showing flag.
   */
  private Thread timer = null;

  /**
   * An interface used to control the faded view from the outside
   */
  public interface FadeViewController {

    public View findView(int id);

    public Context getContext();

    public Handler getHandler();

    public boolean isShowingView();

    public void setIsShowingView(boolean b);

  }

  public TouchGestureListener(FadeViewController fadeViewController, GestureDetector gestureDetector, long delay) {
    this.gestureDetector = gestureDetector;
    this.fadeViewController = fadeViewController;
    this.delay = delay;
  }

  /**
   * Always returns false, so the touched view still handles the event; the deadline is reset on
   * every event, which keeps a visible overlay up while the user interacts.
   */
  public boolean onTouch(View v, MotionEvent me) {
    boolean gesture = gestureDetector.onTouchEvent(me);
    reset();
    // startFadeInAnimation sets the flag before its thread starts, so further touches during the
    // fade-in do not start another one.
    if (!fadeViewController.isShowingView()) {
      startFadeInAnimation();
    }
    if (gesture || me.getAction() != action) {
      action = me.getAction();
    }
    return false;
  }

  /**
   * Interrupts and drops both helper threads; with the references null, the fade-in listener will
   * not start the timer and the fade-out listener will not clear the showing flag.
   */
  public void stop() {
    if (runningThread != null && !runningThread.isInterrupted()) {
      runningThread.interrupt();
      runningThread = null;
    }
    if (timer != null && !timer.isInterrupted()) {
      timer.interrupt();
      timer = null;
    }
  }

  /**
   * Sleeps at least once for delay ms, then keeps sleeping while the timer is live and the
   * deadline has not passed. Example: delay 3000, a touch at 0 sets the deadline to 3000; a second
   * touch at 2000 moves it to 5000, so after the first sleep, near 3000, the deadline is still
   * ahead and a second sleep runs until about 6000.
   */
  public void mayStartFadOut() {
    boolean debug = fadeViewController.getContext().getResources().getBoolean(R.bool.debug);
    do {
      ThreadUtilities.sleep(fadeViewController.getContext(), TAG, debug, (int) delay);
    } while (timer != null && !timer.isInterrupted() && startFadeOutTime >= System.currentTimeMillis());
  }

  public void reset() {
    // Reset the starting time
    startFadeOutTime = System.currentTimeMillis() + delay;
  }

  private void startFadeInAnimation() {
    fadeViewController.setIsShowingView(true);
    runningThread = new Thread(new Runnable() {
      public void run() {
        // The view lookup and animation loading happen on this thread; only the view changes are
        // posted to the handler.
        final ViewGroup articlesButtonsLayout = (ViewGroup) fadeViewController.findView(R.id.articles_buttons_layout);
        // This should not be the case
        if (articlesButtonsLayout != null) {
          final Animation animation = AnimationUtils.loadAnimation(fadeViewController.getContext(), R.anim.fade_in);          
          articlesButtonsLayout.setAnimation(animation);
          animation.setAnimationListener(new FadeInAnimationListener(TouchGestureListener.this, articlesButtonsLayout));
          fadeViewController.getHandler().post(new Runnable() {
            public void run() {
              articlesButtonsLayout.bringToFront();
              articlesButtonsLayout.setVisibility(View.VISIBLE);
              articlesButtonsLayout.startAnimation(animation);
            }
          });
        }
      }
    });
    runningThread.start();
  }

  public void startFadeOutTimer() {
    final RelativeLayout articlesButtonsLayout = (RelativeLayout) fadeViewController.findView(R.id.articles_buttons_layout);
    timer = new Thread(new Runnable() {
      public void run() {
        // Blocks this background thread until the deadline passes; only then is the fade-out built
        // and posted.
        mayStartFadOut();
        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(fadeViewController.getContext(), R.anim.fade_out);
        FadeOutAnimationListener animationListener = new FadeOutAnimationListener(
                TouchGestureListener.this, articlesButtonsLayout, fadeViewController);
        fadeOutAnimation.setAnimationListener(animationListener);
        fadeViewController.getHandler().post(new Runnable() {

          @Override
          public void run() {
            articlesButtonsLayout.startAnimation(fadeOutAnimation);
          }
        });
      }
    });
    timer.start();
  }

  private static class FadeOutAnimationListener extends SimpleAnimationListener {

    private final View view;
    /**
     * Held softly, so the controller may be reclaimed; onAnimationEnd checks for null before using
     * it.
     */
    private final SoftReference<FadeViewController> articleFadeViewReference;
    private final TouchGestureListener touchGestureListener;


    public FadeOutAnimationListener(TouchGestureListener touchGestureListener, View view, FadeViewController articleFadeViewController) {
      this.view = view;
      this.articleFadeViewReference = new SoftReference<TouchGestureListener.FadeViewController>(articleFadeViewController);
      this.touchGestureListener = touchGestureListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // Hides the view in every case, but clears the showing flag only while the timer is still
      // set and not interrupted, so that a later touch starts a new fade-in.
      view.setVisibility(View.INVISIBLE);
      if (touchGestureListener.timer != null && !touchGestureListener.timer.isInterrupted()) {
        FadeViewController articleFadeViewController = articleFadeViewReference.get();
        if (articleFadeViewController != null) {
          articleFadeViewController.setIsShowingView(false);
        }
      }
    }
  }

  private static class FadeInAnimationListener extends SimpleAnimationListener {
    private final View articlesButtonsLayout;


    private final TouchGestureListener touchGestureListener;


    public FadeInAnimationListener(TouchGestureListener touchGestureListener, View articlesButtonsLayout) {
      this.touchGestureListener = touchGestureListener;
      this.articlesButtonsLayout = articlesButtonsLayout;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // Keeps the overlay visible after the animation and starts the fade-out countdown unless
      // stop() has dropped or interrupted the fade-in thread.
      articlesButtonsLayout.setVisibility(View.VISIBLE);
      if (touchGestureListener.runningThread != null && !touchGestureListener.runningThread.isInterrupted()) {
        touchGestureListener.startFadeOutTimer();
      }
    }
  }
}
