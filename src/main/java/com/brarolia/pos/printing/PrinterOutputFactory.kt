/*
 * Opens the output stream for a printer config: USB opens the print service named by the address,
 * Ethernet a TCP connection to host and port.
 */
package com.brarolia.pos.printing

import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType
import com.github.anastaciocintra.output.PrinterOutputStream
import com.github.anastaciocintra.output.TcpIpOutputStream
import java.io.OutputStream

fun createStream(dto: PrinterConfigDto): OutputStream {
    return when (dto.type) {
        PrinterType.USB -> PrinterOutputStream(PrinterOutputStream.getPrintServiceByName(dto.address))
        PrinterType.ETHERNET -> {
            // Se espera que la dirección venga en formato "IP:PUERTO", ej "192.168.1.87:9100".
            val parts = dto.address.split(":")
            val host = parts[0]
            // A missing or non-numeric port falls back to 9100, so "host" and "host:abc" both
            // connect to port 9100.
            val port = if (parts.size > 1) parts[1].toIntOrNull() ?: 9100 else 9100
            TcpIpOutputStream(host, port)
        }
    }
}
