/*
 * Static helpers that wrap startActivity, startActivityForResult and finish, then apply the
 * transition chosen by an animation constant; every overload without animType uses ANIM_SLIDE. The
 * abstract instance methods are left for subclasses to run a navigation node, with or without a
 * Bundle or request code. ANIM_SYSTEM and any other unknown value take no branch in
 * overrideTransition, which leaves the system's default animation in place.
 */
package net.zenvotro.component.naviengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.zenvotro.component.R;

/**
 * 页面跳转的基础：各页面共用的前进、后退跳转，以及导航节点的执行入口。
 * The int arguments pick the transition: ANIM_NONE, ANIM_SLIDE (the default) or ANIM_SYSTEM.
 */
public abstract class NaviEngineBase
{
    protected static final String TAG = "NaviEngine";

    public static final int ANIM_NONE = 0;
    public static final int ANIM_SLIDE = 1;
    public static final int ANIM_SYSTEM = 2;

    public abstract void doAction();

    public abstract void doAction(android.os.Bundle bundle);

    public abstract void doActionForResult(int reqCde);

    public abstract void doActionForResult(android.os.Bundle bundle, int reqCde);

    public abstract void doJump(int reqCode);

    public abstract void doJump(android.os.Bundle bundle, int reqCode);

    public static void doJumpBack(Activity activity)
    {
        doJumpBack(activity, ANIM_SLIDE);
    }

    public static void doJumpBack(Activity activity, int animType)
    {
        // overridePendingTransition only affects the transition just requested, so it must follow
        // finish or startActivity, as it does in every helper here.
        activity.finish();
        overrideTransition(activity, animType, false);
    }

    public static void doJumpForward(Activity activity, Intent intent)
    {
        doJumpForward(activity, intent, ANIM_SLIDE);
    }

    public static void doJumpForward(Activity activity, Intent intent, int animType)
    {
        activity.startActivity(intent);
        overrideTransition(activity, animType, true);
    }

    public static void doJumpForwardWithResult(Activity activity, Intent intent, int requestCode)
    {
        doJumpForwardWithResult(activity, intent, requestCode, ANIM_SLIDE);
    }

    public static void doJumpForwardWithResult(Activity activity, Intent intent, int requestCode, int animType)
    {
        activity.startActivityForResult(intent, requestCode);
        overrideTransition(activity, animType, true);
    }

    /**
     * Opens the page and finishes the calling one.
     */
    public static void doJumpForwardFinish(Activity activity, Intent intent)
    {
        doJumpForwardFinish(activity, intent, ANIM_SLIDE);
    }

    public static void doJumpForwardFinish(Activity activity, Intent intent, int animType)
    {
        activity.startActivity(intent);
        // The new page is started before the caller finishes, and the forward slide is then
        // applied to both.
        activity.finish();
        overrideTransition(activity, animType, true);
    }

    /**
     * Opens the page after delayMillis and finishes the calling one then.
     */
    public static void doJumpForwardDelayFinish(final Activity activity, final Intent intent, long delayMillis)
    {
        // Posting to the main looper means this can be called from any thread, while the start and
        // the transition still run on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // If the activity began finishing during the delay, nothing is started.
                if (!activity.isFinishing())
                {
                    doJumpForwardFinish(activity, intent);
                }
            }
        }, delayMillis);
    }

    private static void overrideTransition(Activity activity, int animType, boolean forward)
    {
        if (animType == ANIM_NONE)
        {
            // Passing 0 for both resources turns the animation off.
            activity.overridePendingTransition(0, 0);
        }
        else if (animType == ANIM_SLIDE)
        {
            // Forward jumps use the push-left pair of animations, and backward jumps use the
            // push-right pair.
            if (forward)
            {
                activity.overridePendingTransition(R.anim.component_push_left_in, R.anim.component_push_left_out);
            }
            else
            {
                activity.overridePendingTransition(R.anim.component_push_right_in, R.anim.component_push_right_out);
            }
        }
    }
}
