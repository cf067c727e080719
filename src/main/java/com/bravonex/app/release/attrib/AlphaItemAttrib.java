package com.bravonex.app.release.attrib;

/** Attrib of the image watermarks (logo, original): position, scale, rotation and opacity only. */
public class AlphaItemAttrib extends WatermarkAttrib {
}
