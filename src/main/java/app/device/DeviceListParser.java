/*
 * Turns an XML device list read from a stream into Device objects. parse sets up a pull parser,
 * moves it to the root tag and hands it to readDevices. readDevices walks each device element and
 * fills a Device from its attributes and from its name, present, switch, powermeter and
 * temperature children. It keeps only devices that pass the bitmask check. readText and
 * skipElement each leave the parser on the end tag of the element they consume, and every loop
 * here relies on that.
 */
package app.device;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceListParser {

    /**
     * Log tag for the errors that parse reports.
     */
    public final String tag = DeviceListParser.class.getSimpleName();

    /**
     * parse turns namespace processing off, so a null namespace matches tags and attributes by
     * their plain names.
     */
    public static final String namespace = null;

    /**
     * Expects the parser on the devicelist start tag, and require throws otherwise. Returns an
     * empty list when no device qualifies.
     */
    public final ArrayList<Device> readDevices(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<Device> result = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, namespace, "devicelist");
        // Stops at the devicelist end tag, because each child is consumed up to its own end tag
        // before next() is called again.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("device")) {
                Device device = new Device();
                device.identifier = parser.getAttributeValue(namespace, "identifier");
                device.productName = parser.getAttributeValue(namespace, "productname");
                String bitmask = parser.getAttributeValue(namespace, "functionbitmask");
                // A missing functionbitmask becomes 0, so that device is dropped later. Text that
                // is not a number throws NumberFormatException, which parse does not catch.
                device.functionBitmask = (bitmask == null) ? 0 : Integer.parseInt(bitmask);

                // Reads the device's children until the device's end tag. Unknown children are
                // skipped together with everything inside them.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String name = parser.getName();
                    switch (name) {
                        case "name":
                            // An empty name element sets name to the empty string, replacing the
                            // "---" default.
                            device.name = readText(parser);
                            break;

                        case "present":
                            device.present = readText(parser);
                            break;

                        case "switch":
                            // The switch, powermeter and temperature blocks each scan only their
                            // own children and stop on the block's end tag. They keep just the
                            // listed values and skip all others.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }

                                if ("state".equals(parser.getName())) {
                                    device.state = readText(parser);
                                } else {
                                    skipElement(parser);
                                }
                            }
                            break;

                        case "powermeter":
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }

                                if ("power".equals(parser.getName())) {
                                    device.power = readText(parser);
                                } else {
                                    skipElement(parser);
                                }
                            }
                            break;

                        case "temperature":
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }

                                if ("celsius".equals(parser.getName())) {
                                    device.celsius = readText(parser);
                                } else if ("offset".equals(parser.getName())) {
                                    device.offset = readText(parser);
                                } else {
                                    skipElement(parser);
                                }
                            }
                            break;

                        default:
                            skipElement(parser);
                            break;

                    }
                }

                // only devices with bit 0x200 set in their function bitmask are listed
                boolean supportsSwitch = (device.functionBitmask & 0x200) > 0;
                // For example, bitmask 2944 is 0xB80, and 0xB80 & 0x200 = 0x200, so the device is
                // kept. Bitmask 256 gives 0, so that device is dropped.
                if (supportsSwitch) {
                    result.add(device);
                }
            } else {
                // Top-level elements other than device are skipped with all their contents.
                skipElement(parser);
            }
        }

        return result;
    }

    /**
     * Returns the element's text and moves on to its end tag. For an empty element such as
     * <present/>, next() already lands on the end tag and "" is returned, so the caller ends up in
     * the same place either way.
     */
    public final String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    public ArrayList<Device> parse(InputStream stream) {
        ArrayList<Device> result = new ArrayList<>();

        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(stream, null);
            // Moves past any prolog to the root start tag, which readDevices then requires to be
            // devicelist.
            parser.nextTag();
            result = readDevices(parser);
        } catch (XmlPullParserException e) {
            Log.e(tag, "Couldn't instantiate XML-Parser!", e);
        } catch (IOException e) {
            Log.e(tag, "Couldn't read from String!", e);
        } finally {
            // The stream is closed in every case, so callers must not use it after parse returns.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(tag, "Couldn't close InputStream generated from String?!", e);
                }
            }
        }

        return result;
    }

    // skips the current start tag together with all nested elements
    public final void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // For example, starting on <switch> in <switch><state>1</state></switch>: the state start
        // tag raises depth to 2, its end tag lowers it to 1, and the switch end tag lowers it to
        // 0. The parser stays on that end tag. Text events leave depth unchanged.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
