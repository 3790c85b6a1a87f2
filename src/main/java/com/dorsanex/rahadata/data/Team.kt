/*
 * Pairs a team's numeric id with a name that may be null.
 */
package com.dorsanex.rahadata.data

data class Team(val id: Int, val name: String?)
