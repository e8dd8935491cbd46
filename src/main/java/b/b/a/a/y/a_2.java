/*
 * Redraws the given view on every animation frame. The behavior argument is not stored.
 */
package b.b.a.a.y;

import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.material.transformation.FabTransformationBehavior;

public class a_2 implements ValueAnimator.AnimatorUpdateListener {

    public final View a;

    public a_2(FabTransformationBehavior parent, View view) {
        this.a = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        a.invalidate();
    }

}
