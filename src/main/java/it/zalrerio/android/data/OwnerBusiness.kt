/*
 * Holds one business profile as a single immutable value: its slug and name, city and categories,
 * address, contact and delivery links, price range, amenity and meal flags, and its status,
 * published, completion and missing fields.
 */
package it.zalrerio.android.data

/**
 * Being a data class, it compares by all fields and offers copy(), so any change yields a new
 * instance.
 */
data class OwnerBusiness(
  val slug: String,
  val name: String,
  val city: City,
  val category: Category,
  val secondaryCategories: List<Category>,
  val shortDescription: String,
  val description: String,
  val address: String,
  val postalCode: String,
  val province: String,
  val phone: String,
  val whatsapp: String,
  val publicEmail: String,
  val website: String,
  val instagram: String,
  val facebook: String,
  val justEatUrl: String,
  val deliverooUrl: String,
  val priceRange: String,
  val accessibility: Boolean,
  val indoorSeating: Boolean,
  val outdoorSeating: Boolean,
  val takeaway: Boolean,
  val externalDelivery: Boolean,
  val wifi: Boolean,
  val petsAllowed: Boolean,
  val breakfast: Boolean,
  val lunch: Boolean,
  val aperitif: Boolean,
  val dinner: Boolean,
  val status: String,
  val statusLabel: String,
  val published: Boolean,
  val completion: Int,
  val missing: List<String>
)
