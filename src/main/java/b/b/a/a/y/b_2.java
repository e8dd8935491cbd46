/*
 * Shows an overlay drawable on a reveal widget only while an animation runs: it is set on start
 * and cleared to null on end.
 */
package b.b.a.a.y;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import com.google.android.material.transformation.FabTransformationBehavior;

public class b_2 extends AnimatorListenerAdapter {

    public final com.google.android.material.circularreveal.CircularRevealWidget a;
    public final Drawable b;

    /**
     * The behavior argument is not stored; only the widget and the drawable are kept.
     */
    public b_2(FabTransformationBehavior parent,
               com.google.android.material.circularreveal.CircularRevealWidget revealView,
               Drawable overlayDrawable) {
        this.a = revealView;
        this.b = overlayDrawable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A cancelled animator also calls onAnimationEnd, so the overlay is cleared in that case
        // too.
        a.setCircularRevealOverlayDrawable(null);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        a.setCircularRevealOverlayDrawable(b);
    }

}
