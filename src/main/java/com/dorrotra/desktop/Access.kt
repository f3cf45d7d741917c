/*
 * Describes a user's premium and trial access state, with a purchase link and a support contact.
 */
package com.dorrotra.desktop

/**
 * Every field has a default, so Access() means not premium, no active trial and a 30-day trial
 * length.
 */
data class Access(
    val premium: Boolean = false,
    val trialActive: Boolean = false,
    val trialEndsAt: Long? = null,
    val trialDays: Int = 30,
    val premiumExpiresAt: Long? = null,
    val purchaseUrl: String = "https://app.shop.example/#pricing",
    val support: SupportContact = SupportContact(),
)
