/*
 * Wraps an image view and a progress image in one layout and swaps between them as images are set.
 * It also adds a press-scale effect tied to a shared drag controller and a one-second trigger
 * throttle. Once enableProgress has been called, setting a null bitmap, a null drawable or
 * resource 0 marks the view as loading, and updateProgress then hides the image and spins the
 * progress image. A touch down claims the controller's single dragging slot and shrinks the image;
 * the matching up, or a long press, releases the slot and grows the image back. checkDelay reads a
 * static flag, so one trigger blocks every delay-enabled instance for a second.
 */
package net.zenvotro.component.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;

/**
 * view group for a image view.
 * allow configuration on scale type, image resize, a press scale effect
 * and a loading indicator.
 *
 */
public class ResizeableImageView extends RelativeLayout {
    /**
     * Loaded lazily by updateProgress at the first loading state and set back to null when loading
     * ends, so each loading period loads a fresh instance.
     */
    public Animation progressAnimation;
    public ImageView progressBar;

    /**
     * True only while this view holds the controller's slot and is shown shrunk; it keeps the
     * grow-back animation from running twice.
     */
    private boolean dragging = false;
    private boolean progressEnabled = false;
    private boolean delayEnabled = false;
    /**
     * One Runnable per instance, posted by checkDelay to reopen the shared flag.
     */
    private DelayReset resetTask = new DelayReset();
    // shared by all instances, cleared for 1s after a trigger
    private static boolean canTrigger = true;
    /**
     * Changes only after enableProgress; the image setters write it and updateProgress reads it.
     */
    private boolean loading = false;
    private WinImageView imageView;
    /**
     * Any value callers attach through setObj and read back with getObj; this class never reads
     * it.
     */
    private Object obj;
    private DragController dragController;

    public ResizeableImageView(Context context) {
        super(context);
        initView(context);
    }

    public ResizeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        @SuppressWarnings("static-access")
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children to it and returns it, so
        // both lookups search those children.
        View mView = mInflater.inflate(R.layout.component_wgt_cmmn_resizeable_imageview_layout, this);
        imageView = (WinImageView) mView.findViewById(R.id.imageview);
        // Stretch-to-fill is the default until setScaleType replaces it.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        progressBar = (ImageView) findViewById(R.id.progress_bar);
    }

    @SuppressLint("NewApi")
    private void animateScale(boolean isDownAct) {
        // A down animates from 1 to 0.95 and an up from 0.95 to 1, always from these fixed end
        // values rather than the current scale, over 200 ms with deceleration.
        ValueAnimator anim = ValueAnimator.ofFloat((isDownAct ? 1 : 0.95f), (!isDownAct ? 1 : 0.95f));
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (Float) animation.getAnimatedValue();
                imageView.setScaleX(percent);
                imageView.setScaleY(percent);
            }
        });
        anim.start();
    }

    public void enableProgress() {
        progressEnabled = true;
    }

    public void resize(int width, int height) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = height;
        params.width = width;
        setLayoutParams(params);
    }

    /**
     * The touch handler treats null from getDragging as a free slot, and it stores or clears this
     * view through setDragging.
     */
    public interface DragController {
        ResizeableImageView getDragging();

        void setDragging(ResizeableImageView v);
    }

    public void setDragController(DragController controller) {
        // The controller is stored only on Honeycomb and later, where the ValueAnimator and
        // setScaleX used by animateScale exist; on older versions the field keeps its earlier
        // value, and the listeners below depend on that value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.dragController = controller;
        }
        if (dragController == null) {
            // release reference
            setOnLongClickListener(null);
            setOnTouchListener(null);
        } else {
            setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A long press ends the press effect early; returning false leaves the long
                    // click unconsumed.
                    releaseDrag();
                    return false;
                }
            });
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Logger.timeTraceInMain(ResizeableImageView.this + "");
                        // Only a view that goes down while the slot is free takes it. If any view,
                        // this one included, already holds the slot, returning true consumes the
                        // down event so the view's own touch handling never sees it.
                        if (dragController != null) {
                            if (dragController.getDragging() == null) {
                                dragController.setDragging(ResizeableImageView.this);
                                animateScale(true);
                                dragging = true;
                            } else {
                                return true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Logger.timeTraceInMain(ResizeableImageView.this + "");
                        if (dragController != null) {
                            // The local variable shadows the field. The owner check lets only the
                            // view that took the slot clear it; a view that does not own it
                            // returns false and leaves normal up handling to run.
                            ResizeableImageView dragging = dragController.getDragging();
                            if (dragging != null && dragging == ResizeableImageView.this) {
                                dragController.setDragging(null);
                                if (ResizeableImageView.this.dragging) {
                                    animateScale(false);
                                    ResizeableImageView.this.dragging = false;
                                }
                            } else {
                                return false;
                            }
                        }
                        break;
                    }
                    // Returning false keeps the view's own click and long-click detection running
                    // after a successful claim or release.
                    return false;
                }
            });
        }
    }

    /**
     * delay trigger flag for a period of 1s
     */
    public void enableDelay() {
        this.delayEnabled = true;
    }

    class DelayReset implements Runnable {
        @Override
        public void run() {
            canTrigger = true;
        }
    }

    /**
     * Returns true and starts a one-second block when delay is enabled and the shared flag is
     * open. For example, two delay-enabled views tapped 300 ms apart get true and then false, and
     * the flag reopens 1000 ms after the first call. Without enableDelay it returns true and
     * leaves the flag untouched.
     */
    public boolean checkDelay() {
        if (delayEnabled) {
            if (canTrigger) {
                canTrigger = false;
                postDelayed(resetTask, 1000);
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears the controller's slot without checking which view holds it, then grows this view back
     * if it had shrunk.
     */
    public void releaseDrag() {
        Logger.timeTraceInMain(this + "");
        if (dragController != null) {
            dragController.setDragging(null);
            if (dragging) {
                animateScale(false);
                dragging = false;
            }
        }
    }

    /**
     * While loading, the image is hidden but keeps its space (INVISIBLE). Otherwise the image is
     * shown again and the progress bar is taken out of layout (GONE).
     */
    public void updateProgress() {
        if (loading) {
            imageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (progressEnabled) {
                if (progressAnimation == null) {
                    progressAnimation = AnimationUtils.loadAnimation(AppContext.getContext(),
                            R.anim.component_progress_rotate);
                    // Quantizes progress into 12 equal steps so the rotation jumps in frames. For
                    // example, input 0.10 is 1.2 frames, truncated to 1, giving 1/12 ≈ 0.083;
                    // input 1.0 gives exactly 1.
                    LinearInterpolator lin = new LinearInterpolator() {
                        @Override
                        public float getInterpolation(float input) {
                            float oneFrame = 1f / 12;
                            return (oneFrame * ((int) (input / oneFrame)));
                        }
                    };
                    progressAnimation.setInterpolator(lin);
                }
                progressBar.startAnimation(progressAnimation);
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (progressEnabled) {
                if (progressAnimation != null) {
                    progressAnimation.cancel();
                }
                if (progressBar != null) {
                    progressBar.clearAnimation();
                }
                // Dropping the instance makes the next loading state load a new animation.
                progressAnimation = null;
            }
        }
    }

    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Object getObj() {
        return obj;
    }

    public void setImageBitmap(Bitmap bitmap) {
        // Without enableProgress the loading flag never changes from false, so updateProgress
        // keeps showing the image.
        if (progressEnabled) {
            if (bitmap == null) {
                loading = true;
            } else {
                loading = false;
            }
        }
        imageView.setImageBitmap(bitmap);
        updateProgress();
    }

    public void setImageDrawable(Drawable drawable) {
        // Follows the same loading rule as setImageBitmap, with a null drawable meaning loading.
        if (progressEnabled) {
            if (drawable == null) {
                loading = true;
            } else {
                loading = false;
            }
        }
        imageView.setImageDrawable(drawable);
        updateProgress();
    }

    public void setImageResource(int resId) {
        // Resource id 0 counts as loading, matching the null cases in the other setters.
        if (progressEnabled) {
            if (resId == 0) {
                loading = true;
            } else {
                loading = false;
            }
        }
        imageView.setImageResource(resId);
        updateProgress();
    }

    public void setImgLoading(int resId) {
        // Only sets the picture shown by the progress bar; updateProgress applies the spin
        // separately.
        progressBar.setImageResource(resId);
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public void setScaleType(ImageView.ScaleType type) {
        this.imageView.setScaleType(type);
    }
}
