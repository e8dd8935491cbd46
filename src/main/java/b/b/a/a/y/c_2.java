/*
 * When an animation ends, sets the reveal widget's radius to its largest value and passes the
 * reveal info back to the widget, leaving its other fields unchanged.
 */
package b.b.a.a.y;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.FabTransformationBehavior;

public class c_2 extends AnimatorListenerAdapter {

    public final com.google.android.material.circularreveal.CircularRevealWidget a;

    public c_2(FabTransformationBehavior parent, com.google.android.material.circularreveal.CircularRevealWidget revealView) {
        this.a = revealView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        com.google.android.material.circularreveal.CircularRevealWidget.RevealInfo revealInfo = a.getRevealInfo();
        // Float.MAX_VALUE sets the reveal info's radius to its largest value once the animation
        // ends.
        revealInfo.radius = Float.MAX_VALUE;
        // setRevealInfo hands the changed radius back to the widget.
        a.setRevealInfo(revealInfo);
    }

}
