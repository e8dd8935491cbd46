package b.b.a.a.y;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.FabTransformationBehavior;

public class c_2 extends AnimatorListenerAdapter {

    public final b.b.a.a.p.d a;

    public c_2(FabTransformationBehavior parent, b.b.a.a.p.d revealView) {
        this.a = revealView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        b.b.a.a.p.d.e revealInfo = a.getRevealInfo();
        // Float.MAX_VALUE sets the reveal info's c field to its largest value once the animation
        // ends.
        revealInfo.c = Float.MAX_VALUE;
        a.setRevealInfo(revealInfo);
    }

}
