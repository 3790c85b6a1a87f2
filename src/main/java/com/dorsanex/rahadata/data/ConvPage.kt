/*
 * Bundles one page of Conv items with Counts totals and the page number.
 */
package com.dorsanex.rahadata.data

data class ConvPage(val items: List<Conv>?, val counts: Counts?, val page: Int)
