/*
 * Immutable pair of an integer count and a list of offers.
 */
package it.zalrerio.android.data

data class OfferPage(val count: Int, val offers: List<Offer>)
