package com.bravonex.app.release

import androidx.appcompat.app.AppCompatActivity

/** Base of the screens that carry a small ad card (the picker); the card is loaded by the subclass. */
abstract class SmallCardAdActivity : AppCompatActivity()
