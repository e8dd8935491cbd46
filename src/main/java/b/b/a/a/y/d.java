/*
 * Card view with circular reveal support, with the constructors used from code and from layout
 * XML.
 */
package b.b.a.a.y;

public class d extends com.google.android.material.circularreveal.cardview.CircularRevealCardView {

    public d(android.content.Context context) {
        super(context);
    }

    public d(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
