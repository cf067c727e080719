package com.bravonex.app.release.draft.cat

/** Draft adjustments; the draft keeps them only while it is open (not written to JSON). */
class Adjust
