package com.brarolia.pos.postsale

/** What happens after a sale: print the ticket at once, or show the "Venta registrada" dialog. */
enum class PostSaleMode { AUTO_PRINT, DIALOG }
