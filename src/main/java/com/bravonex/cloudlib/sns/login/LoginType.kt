/*
 * Fixed numeric ids for the sign-in methods, 1 to 5; SnsUtils uses 0 for no sign-in.
 */
package com.bravonex.cloudlib.sns.login

/** The ways to sign in; id is what SnsUtils stores as the login type. */
sealed class LoginType(val id: Int) {
    object Facebook : LoginType(1)
    object Google : LoginType(2)
    object Instagram : LoginType(3)
    object Email : LoginType(4)
    object WeChat : LoginType(5)
}
