package de.bralaro.simplisticremotepowerswitch;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ResultReceiver shadow, which calls onReceiveResult on the sender's thread,
 * so the real class posts results to the receiver's handler as a phone does.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiver {
}
