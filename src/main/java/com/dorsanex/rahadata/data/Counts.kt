/*
 * Holds the three integer totals, mine, unassigned and all, that ConvPage carries.
 */
package com.dorsanex.rahadata.data

data class Counts(val mine: Int, val unassigned: Int, val all: Int)
