package com.bravonex.cloudlib.template;

/** A template the grid editor can apply; see GridTemplate. */
public abstract class Template {
}
