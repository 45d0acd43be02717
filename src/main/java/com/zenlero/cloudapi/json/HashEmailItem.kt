/*
 * Pairs an email address with a hash string, with no JSON annotations.
 */
package com.zenlero.cloudapi.json

data class HashEmailItem(
    val email: String,
    val hash: String
) {
}
