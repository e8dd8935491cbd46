/*
 * Frame layout with circular reveal support, with the constructors used from code and from layout
 * XML.
 */
package b.b.a.a.y;

public class e extends com.google.android.material.circularreveal.CircularRevealFrameLayout {

    public e(android.content.Context context) {
        super(context);
    }

    public e(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
