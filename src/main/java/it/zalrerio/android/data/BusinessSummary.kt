/*
 * Describes one business by slug, with its city, primary and secondary categories, rating average
 * and count, status flags, services, and optional cover and logo images.
 */
package it.zalrerio.android.data

/**
 * As a data class, equality and copy cover every field, including the nested lists and images.
 */
data class BusinessSummary(
    val slug: String,
    val name: String,
    val shortDescription: String,
    val address: String,
    val fullAddress: String,
    val city: City,
    val category: Category,
    val secondaryCategories: List<Category>,
    val priceRange: String,
    val verified: Boolean,
    val featured: Boolean,
    val open: Boolean,
    val ratingAverage: Double,
    val ratingCount: Int,
    val services: List<String>,
    val cover: BusinessImage?,
    val logo: BusinessImage?,
    val webUrl: String,
)
