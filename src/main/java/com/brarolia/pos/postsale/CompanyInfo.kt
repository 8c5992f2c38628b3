package com.brarolia.pos.postsale

// Líneas fijas con los datos propios del negocio.
object CompanyInfo {
    @JvmStatic
    val lines: List<String> = listOf(
        "MITIENDA punto de venta",
        "mitienda.example  55 0000 0000",
    )
}
