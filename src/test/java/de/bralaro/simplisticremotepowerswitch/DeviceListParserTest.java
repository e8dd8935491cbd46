/*
 * Feeds hand-written device-list XML through DeviceListParser and checks which entries come back
 * as Device objects and how their fields and display texts are read. It also checks that broken
 * XML ends in an empty list instead of a thrown exception.
 */
package de.bralaro.simplisticremotepowerswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.Device;
import app.device.DeviceListParser;

@RunWith(RobolectricTestRunner.class)
public class DeviceListParserTest {

    /**
     * Wraps the XML as UTF-8 bytes because parse reads from an InputStream.
     */
    private static List<Device> parse(String xml) {
        return new DeviceListParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void keepsOnlySwitchableDevicesWithTheirFields() {
        // Fixes the default locale so that the expected texts, which use a decimal point, do not
        // vary with the machine running the test.
        Locale.setDefault(Locale.US);
        List<Device> devices = parse("<devicelist version=\"1\">"
                + "<device identifier=\"1234 567\" functionbitmask=\"35712\" productname=\"Plug\">"
                + "<present>1</present><name>Lamp</name><extra><switch><state>0</state></switch></extra>"
                + "<switch><mode>auto</mode><state>1</state></switch>"
                + "<powermeter><energy>9</energy><power>12345</power></powermeter>"
                + "<temperature><celsius>215</celsius><offset>-5</offset></temperature></device>"
                + "<device identifier=\"999\" functionbitmask=\"320\"><name>Radiator</name></device>"
                + "<group identifier=\"g1\" functionbitmask=\"512\"><name>Group</name></group>"
                + "</devicelist>");

        // Of two devices and a group, only the lamp comes back; the radiator and the group are
        // both dropped.
        assertEquals(1, devices.size());
        Device lamp = devices.get(0);
        assertEquals("1234 567", lamp.identifier);
        assertEquals("Plug", lamp.productName);
        assertEquals("Lamp", lamp.name);
        assertEquals("1", lamp.present);
        // The expected "1" is the top-level switch state, not the "0" nested under extra, so the
        // nested state element must not be picked up.
        assertEquals("1", lamp.state);
        // 21.0 matches celsius 215 plus offset -5 read as tenths of a degree: (215 - 5) / 10.
        assertEquals("21.0 \u00b0C", lamp.getTemperatureText());
        // 12.3 W matches power 12345 divided by 1000 and shown with one decimal.
        assertEquals("12.3 W", lamp.getPowerText());
    }

    @Test
    public void malformedXmlGivesAnEmptyList() {
        // The name element is never closed, so the document is not well formed; the test expects
        // an empty list rather than an exception.
        assertTrue(parse("<devicelist><device functionbitmask=\"512\"><name>x</devicelist>").isEmpty());
    }
}
