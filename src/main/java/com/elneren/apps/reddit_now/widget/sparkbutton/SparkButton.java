/*
 * Builds a like-style button: a FrameLayout that inflates a circle view, a dots view and an image,
 * sizes and colours them from XML attributes, and plays a burst animation on each click. The
 * constructor reads the attributes first, then initViews sizes the children from those values, so
 * readAttributes must run before it. A click swaps the image by the checked flag, restarts the
 * burst and reports the flag to the listener; only setChecked changes the flag. When the burst's
 * animator set ends, the listener's onAnimationFinished is called.
 */
package com.elneren.apps.reddit_now.widget.sparkbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.widget.sparkbutton.helpers.CircleView;
import com.elneren.apps.reddit_now.widget.sparkbutton.helpers.DotsView;

import app.util.DisplayUtils;

import listeners.SparkEventListener;

public class SparkButton extends FrameLayout implements View.OnClickListener {

	/**
	 * Shared interpolators. The overshoot tension of 4 makes the image pop past full size before
	 * it settles.
	 */
	private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	private static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    CircleView circleView;
    DotsView dotsView;
    ImageView imageView;

    /**
     * size is the image's edge in pixels. circleSize and dotsSize are derived from it in
     * initViews.
     */
    int size;
    int circleSize, dotsSize;
    int primaryColor;
    int secondaryColor;
    /**
     * -1 means no resource was given. Image swaps are skipped while imageResIdChecked is -1.
     */
    int imageResId = -1;
    int imageResIdChecked = -1;
    /**
     * animationEnabled decides whether the press-scaling touch listener is installed.
     * animationSpeed divides every duration in playAnimation.
     */
    boolean animationEnabled = true;
    float animationSpeed = 1;
	/**
	 * Clicks report this flag but never flip it; only setChecked changes it.
	 */
	boolean checked = false;

    /**
     * Holds the running burst so that the next click or playAnimation can cancel it first.
     */
    private AnimatorSet animatorSet;
    private SparkEventListener eventListener;

    public SparkButton(Context context, AttributeSet attr) {
        super(context, attr);
        readAttributes(attr);
        initViews();
    }

    private void readAttributes(AttributeSet attr) {
        TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.SparkButton);
        // The default icon size is 50dp converted to pixels.
        size = a.getDimensionPixelOffset(R.styleable.SparkButton_sparkbutton_iconSize, DisplayUtils.dpToPx(getContext(), 50));
        imageResId = a.getResourceId(R.styleable.SparkButton_sparkbutton_activeImage, -1);
        imageResIdChecked = a.getResourceId(R.styleable.SparkButton_sparkbutton_inActiveImage, -1);
        // getResourceId returns the default for a value that is not a resource reference, so a
        // literal colour falls back to the default colour resource.
        primaryColor = androidx.core.content.ContextCompat.getColor( getContext(), a.getResourceId(R.styleable.SparkButton_sparkbutton_primaryColor, R.color.spark_primary_color));
        secondaryColor = androidx.core.content.ContextCompat.getColor( getContext(), a.getResourceId(R.styleable.SparkButton_sparkbutton_secondaryColor, R.color.spark_secondary_color));
        animationEnabled = a.getBoolean(R.styleable.SparkButton_sparkbutton_pressOnTouch, true);
        animationSpeed = a.getFloat(R.styleable.SparkButton_sparkbutton_animationSpeed, 1);
        a.recycle();
    }

    /**
     * Shrinks the image to 80% on press and restores it on release or cancel. The listener returns
     * true for every event, so a click arrives only through the performClick call on ACTION_UP.
     */
    private void setupTouchListener() {
        if (animationEnabled) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            imageView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(150).setInterpolator(decelerateInterpolator);
                            setPressed(true);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            float x = event.getX();
                            float y = event.getY();
							// Checks against the view's own bounds. Moving the finger off the view
							// clears the pressed state, so lifting it there does not click.
							boolean isInside = (x > 0 && x < getWidth() && y > 0 && y < getHeight());
                            if (isPressed() != isInside) {
                                setPressed(isInside);
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            imageView.animate().scaleX(1).scaleY(1).setInterpolator(decelerateInterpolator);
                            // Clicks only when the finger is lifted while the view is still
                            // pressed.
                            if (isPressed()) {
                                performClick();
                                setPressed(false);
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            imageView.animate().scaleX(1).scaleY(1).setInterpolator(decelerateInterpolator);

                            if (isPressed()) {
                                setPressed(false);
                            }
                            break;
                    }

                    return true;
                }
            });
        }
        else {
            setOnTouchListener(null);
        }
    }

    void initViews() {
        setFocusable(false);
        setFocusableInTouchMode(false);

        // With a size of 150 px, the circle is 210 px, the dots area is 450 px and the largest dot
        // is 12 px.
        circleSize = (int) (size * 1.4f);
        dotsSize = (int) (size * 3f);

        // Inflates with attachToRoot true, so the findViewById calls below find the layout's
        // children inside this view.
        LayoutInflater.from(getContext()).inflate(R.layout.spark_button, this, true);

        circleView   = (CircleView) findViewById(R.id.vCircle);
        circleView.setColors(secondaryColor, primaryColor);
        circleView.getLayoutParams().height = circleSize;
        circleView.getLayoutParams().width  = circleSize;

        dotsView   = (DotsView) findViewById(R.id.vDotsView);
        dotsView.getLayoutParams().width  = dotsSize;
        dotsView.getLayoutParams().height = dotsSize;
        dotsView.setColors(secondaryColor, primaryColor);
		dotsView.setMaxDotSize((int) (size * 0.08f));

        imageView = (ImageView) findViewById(R.id.ivImage);
        imageView.getLayoutParams().height = size;
        imageView.getLayoutParams().width = size;

        // Without an image attribute, the image view keeps its layout image.
        if(imageResId != -1)
            imageView.setImageResource(imageResId);

        setupTouchListener();
        setOnClickListener(this);
    }

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Cancels any earlier run, resets every part to zero and starts five animators together.
	 * Durations scale with 1/animationSpeed. At speed 1 the dots run from 50 to 950 ms and the
	 * image grows from 250 to 600 ms; at speed 2 every time halves, so the outer circle takes 125
	 * ms.
	 */
	public void playAnimation()
    {
        if (animatorSet != null) {
            // Cancelling fires onAnimationCancel, which resets the views. Android also calls
            // onAnimationEnd after a cancel, so onAnimationFinished can run here too.
            animatorSet.cancel();
        }

        imageView.animate().cancel();
        imageView.setScaleX(0);
        imageView.setScaleY(0);
        circleView.setInnerCircleRadiusProgress(0);
        circleView.setOuterCircleRadiusProgress(0);
        dotsView.setCurrentProgress(0);

        animatorSet = new AnimatorSet();

        ObjectAnimator outerCircleAnimator = ObjectAnimator.ofFloat(circleView, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        outerCircleAnimator.setDuration((long) (250 / animationSpeed));
        outerCircleAnimator.setInterpolator(decelerateInterpolator);

        ObjectAnimator innerCircleAnimator = ObjectAnimator.ofFloat(circleView, CircleView.INNER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        innerCircleAnimator.setDuration((long) (200 / animationSpeed));
        innerCircleAnimator.setStartDelay((long) (200 / animationSpeed));
        innerCircleAnimator.setInterpolator(decelerateInterpolator);

        ObjectAnimator starScaleYAnimator = ObjectAnimator.ofFloat(imageView, ImageView.SCALE_Y, 0.2f, 1f);
        starScaleYAnimator.setDuration((long) (350 / animationSpeed));
        starScaleYAnimator.setStartDelay((long) (250 / animationSpeed));
        starScaleYAnimator.setInterpolator(overshootInterpolator);

        ObjectAnimator starScaleXAnimator = ObjectAnimator.ofFloat(imageView, ImageView.SCALE_X, 0.2f, 1f);
        starScaleXAnimator.setDuration((long) (350 / animationSpeed));
        starScaleXAnimator.setStartDelay((long) (250 / animationSpeed));
        starScaleXAnimator.setInterpolator(overshootInterpolator);

        ObjectAnimator dotsAnimator = ObjectAnimator.ofFloat(dotsView, DotsView.DOTS_PROGRESS, 0, 1f);
        dotsAnimator.setDuration((long) (900 / animationSpeed));
        dotsAnimator.setStartDelay((long) (50 / animationSpeed));
        dotsAnimator.setInterpolator(accelerateDecelerateInterpolator);

        animatorSet.playTogether(outerCircleAnimator, innerCircleAnimator, starScaleYAnimator, starScaleXAnimator, dotsAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel, the circles and dots are cleared and the image goes back to full
                // scale, so an interrupted burst still leaves the image visible.
                circleView.setInnerCircleRadiusProgress(0);
                circleView.setOuterCircleRadiusProgress(0);
                dotsView.setCurrentProgress(0);
                imageView.setScaleX(1);
                imageView.setScaleY(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (eventListener != null) {
                    eventListener.onAnimationFinished();
                }
            }
        });

        animatorSet.start();
    }

    @Override
    public void onClick(View v) {
		// Shows imageResId when checked and imageResIdChecked otherwise. The flag itself is left
		// unchanged.
		if (imageResIdChecked != -1) {
			// show the image for the current checked state
			imageView.setImageResource(checked ? imageResId : imageResIdChecked);
		}

        // Start animation, either check or uncheck animation
        if (animatorSet != null) {
            animatorSet.cancel();
        }

		if (imageResIdChecked != -1) {
			playAnimation();
		} else {
			playAnimation();
		}

        SparkEventListener listener = eventListener;
        if( listener != null ){
			// Passes the current checked value unchanged; changing it is up to the caller, through
			// setChecked.
			listener.onEvent(this, checked);
		}
    }

    public void setAnimationSpeed(float speed) {
        // Takes effect only on the next playAnimation, where the durations are computed.
        this.animationSpeed = speed;
    }

	/**
	 * Updates the image at once without playing the burst.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (imageResIdChecked != -1) {
			imageView.setImageResource(checked ? imageResId : imageResIdChecked);
		}
	}

    public void setEventListener(SparkEventListener eventListener) {
        this.eventListener = eventListener;
    }
}
