/*
 * Checks four short-named classes only through the Android and Material contracts they meet. One
 * Parcelable is written to a Parcel and read back, with nested bundles and a super state. Three
 * animator listeners are called directly with null animators against one view, and the test
 * watches that view's redraw, overlay drawable and reveal radius.
 */
package de.bralaro.simplisticremotepowerswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.material.circularreveal.CircularRevealWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import b.b.a.a.y.a_2;
import b.b.a.a.y.b_2;
import b.b.a.a.y.c_2;
import b.b.a.a.y.e;

@RunWith(RobolectricTestRunner.class)
public class MaterialPiecesTest {

    @Test
    public void savedStateKeepsItsBundlesAndSuperStateThroughAParcel() {
        Bundle superState = new Bundle();
        superState.putString("view", "scrolled");
        // The super state is a plain Bundle, so its string can be compared after the round trip.
        b.b.a.a.x.a_2 state = new b.b.a.a.x.a_2(superState);
        Bundle first = new Bundle();
        first.putInt("position", 3);
        state.d.put("first", first);
        // An empty bundle is added as well, to show that an entry with no contents also comes
        // back.
        state.d.put("second", new Bundle());

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end; without rewinding to 0, the read would
        // start past the data.
        parcel.setDataPosition(0);
        // The ClassLoaderCreator overload hands this test's class loader to the reading side.
        b.b.a.a.x.a_2 read = ((Parcelable.ClassLoaderCreator<b.b.a.a.x.a_2>) b.b.a.a.x.a_2.CREATOR)
                .createFromParcel(parcel, getClass().getClassLoader());

        assertEquals(2, read.d.size());
        assertEquals(3, read.d.get("first").getInt("position"));
        assertTrue(read.d.get("second").isEmpty());
        assertEquals("scrolled", ((Bundle) read.getSuperState()).getString("view"));
    }

    @Test
    public void animatorListenersRedrawSetAndClearTheOverlayAndOpenTheReveal() {
        e view = new e(RuntimeEnvironment.getApplication());
        // An update callback must invalidate the view so that it gets redrawn.
        new a_2(null, view).onAnimationUpdate(null);
        assertTrue(shadowOf(view).wasInvalidated());

        ColorDrawable overlay = new ColorDrawable(0xff336699);
        b_2 overlayListener = new b_2(null, view, overlay);
        assertNull(view.getCircularRevealOverlayDrawable());
        // The overlay is present only between start and end: it is set on start and removed again
        // on end.
        overlayListener.onAnimationStart(null);
        assertSame(overlay, view.getCircularRevealOverlayDrawable());
        overlayListener.onAnimationEnd(null);
        assertNull(view.getCircularRevealOverlayDrawable());

        // Laying out at 100 by 100 with the centre at (5, 5) makes (100, 100) the furthest corner,
        // so the expected radius is hypot(95, 95), about 134.35, replacing the start radius of 1.
        view.layout(0, 0, 100, 100);
        view.setRevealInfo(new CircularRevealWidget.RevealInfo(5, 5, 1));
        new c_2(null, view).onAnimationEnd(null);
        // the largest radius reaches the corner furthest from the centre
        assertEquals(Math.hypot(95, 95), view.getRevealInfo().radius, 0.01);
    }
}
