/*
 * Fills in a GPX 1.1 root element. It turns on the XML prolog, sets the GPX namespace and schema
 * attributes, and adds `metadata` and `bounds` children. The creator attribute reads its version
 * from a DeviceMetadata built from build constants and the default time zone and locale. The
 * appVersion parameter only becomes the optional metadata name.
 */
package com.pelnerix.footpath.gpx

import android.os.Build
import com.pelnerix.footpath.models.DeviceMetadata
import com.pelnerix.footpath.utils.TimeHelper
import org.redundent.kotlin.xml.Node
import java.util.Locale
import java.util.TimeZone

/**
 * An inner DSL builder for building the GPX `<gpx>` root element together with its `<metadata>`
 * and `<bounds>` children.
 */
internal class GpxRootBuilder(
    private val appVersion: String?,
    private val metadataProvider: TimeHelper
) : (Node) -> Unit {

    override fun invoke(gpxTag: Node) {
        gpxTag.includeXmlProlog = true
        gpxTag.xmlns = "http://www.topografix.com/GPX/1/1"

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoid repeating the manufacturer when the model name already starts with it
        val deviceName = if (!model.startsWith(manufacturer)) "$manufacturer $model" else model
        val metadata = DeviceMetadata(
            deviceName,
            "com.pelnerix.footpath",
            "2.0.2/1302",
            "Android",
            Build.VERSION.RELEASE,
            TimeZone.getDefault().id,
            Locale.getDefault().toString()
        )

        gpxTag.attribute("creator", "FootpathAndroid/${metadata.appVersion}")
        gpxTag.attribute("version", "1.1")
        gpxTag.attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
        gpxTag.attribute(
            "xsi:schemaLocation",
            "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"
        )

        gpxTag.element("metadata") {
            // With a null appVersion the metadata has no `name` child, leaving only `link` and
            // `time`.
            if (appVersion != null) {
                element("name", init = TrackWriter2(appVersion))
            }
            element("link", init = LinkWriter)
            element("time", init = TrackWriter2(metadataProvider.isoTimestampNow()))
        }

        // BoundsBuilder writes every bound as zero, so the bounds are not computed from any track.
        gpxTag.element("bounds", init = BoundsBuilder)
    }
}
