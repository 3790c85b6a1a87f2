/*
 * Minimal user reference with a required id, where name and avatarUrl may be null.
 */
package com.dorsanex.rahadata.data

data class UserRef(val id: Int, val name: String?, val avatarUrl: String?)
