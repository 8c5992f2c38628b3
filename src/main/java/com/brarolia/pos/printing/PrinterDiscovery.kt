/*
 * Lists printers from two sources: the JVM print services for USB and a network scan for Ethernet.
 * USB services whose names contain an excluded word are dropped, and the rest are classified from
 * their name and make-and-model. Each host the scanner reports becomes a thermal printer at port
 * 9100. Both sources are constructor parameters, so a service list or scanner can be injected in
 * place of the real lookups.
 */
package com.brarolia.pos.printing

import com.brarolia.pos.shared.api.dto.PrinterType
import javax.print.PrintServiceLookup
import javax.print.attribute.standard.PrinterMakeAndModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrinterDiscovery(
    private val serviceSupplier: () -> List<JvmPrintService> = ::listUsbServices,
    private val scanner: PrinterScanner =
        PrinterScanner(
            // -Denaro.printer.scan=ip1,ip2 scans the /24 of those addresses instead of the local
            // interfaces'; an empty value scans nothing.
            hostSupplier = { System.getProperty("enaro.printer.scan")?.split(",")?.filter(String::isNotBlank) ?: getLocalIpAddresses() },
            probe = ::isHostReachable,
            dispatcher = Dispatchers.Default,
        ),
) : PrinterLookup
 {


    override suspend fun findPrinters(type: PrinterType?): List<DiscoveredPrinter> {
        return when (type) {
            // A null type runs the USB search and then the Ethernet scan one after the other, and
            // returns USB printers first.
            null -> findPrinters(PrinterType.USB) + findPrinters(PrinterType.ETHERNET)
            // The service lookup runs on Dispatchers.Default, not on the caller's dispatcher.
            PrinterType.USB -> withContext(Dispatchers.Default) {
                val services = serviceSupplier()
                    .filterNot { service ->
                        PrinterDiscovery.excludedNames.any { excluded ->
                            service.name.contains(excluded, ignoreCase = true)
                        }
                    }

                // For USB the service name is both label and address, and createStream later looks
                // the service up by that same name.
                services.map { service ->
                    DiscoveredPrinter(
                        label = service.name,
                        address = service.name,
                        type = PrinterType.USB,
                        kind = PrinterClassifier.classify(service.name, service.makeAndModel),
                    )
                }
            }
            PrinterType.ETHERNET -> {
                val discovered = scanner.scan()
                // A host h becomes address "h:9100", which createStream splits back into host and
                // port.
                discovered.map { host ->
                    DiscoveredPrinter(
                        label = host,
                        address = "$host:9100",
                        type = PrinterType.ETHERNET,
                        kind = PrinterCategory.THERMAL,
                    )
                }
            }
        }
    }

    // Matching is a case-insensitive substring test, so "Fax" drops every service whose name
    // contains "fax" anywhere.
    companion object Defaults {
        // Servicios de impresión que se omiten al listar impresoras USB.
        val excludedNames: List<String> = listOf(
            "Microsoft Print to PDF",
            "Microsoft XPS",
            "OneNote",
            "Fax",
            "AnyDesk",
        )
    }
}

private fun listUsbServices(): List<JvmPrintService> {
    val services = PrintServiceLookup.lookupPrintServices(null, null)
    return services.map { service ->
        val makeAndModel =
            try {
                // A service that throws while reporting its make and model is still listed, with a
                // null makeAndModel.
                service.getAttribute(PrinterMakeAndModel::class.java)?.value
            } catch (_: Exception) {
                null
            }
        JvmPrintService(
            name = service.name,
            makeAndModel = makeAndModel,
        )
    }
}
