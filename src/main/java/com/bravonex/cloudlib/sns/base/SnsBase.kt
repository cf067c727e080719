package com.bravonex.cloudlib.sns.base

/** Base of what the account server's sign-in calls deliver. */
abstract class SnsBase
