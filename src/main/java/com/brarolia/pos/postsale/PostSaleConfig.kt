package com.brarolia.pos.postsale

/**
 * Post-sale settings: a mode that defaults to AUTO_PRINT, plus four action-offer flags that
 * default to true.
 */
data class PostSaleConfig(
    val mode: PostSaleMode = PostSaleMode.AUTO_PRINT,
    val offerPrint: Boolean = true,
    val offerDrawer: Boolean = true,
    val offerEmail: Boolean = true,
    val offerWhatsApp: Boolean = true,
)
