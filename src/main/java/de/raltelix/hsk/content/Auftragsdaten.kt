/*
 * Holds one order record (customer, comment, status, worker and PDF fields) as an immutable value,
 * except that lastChangeDate can be reassigned after creation.
 */
package de.raltelix.hsk.content

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Auftragsdaten(
        val aufmassid: String = "",
        val comment: String = "",
        val commentHSK: String = "",
        val customer_kommission: String = "",
        val customer_email: String = "",
        val customer_city: String = "",
        val customer_companyname: String = "",
        val customer_country: String = "",
        val customer_debitor: String = "",
        val customer_firstname: String = "",
        val customer_lastname: String = "",
        val customer_street: String = "",
        val customer_title: String = "",
        val customer_phone: String = "",
        val customer_zipcode: String = "",
        val debitor_id: String = "",
        val needsConvert: Boolean = false,
        var lastChangeDate: String? = null,
        val workdate: String? = null,
        val pdf_file: ViurFile? = null,
        val previousworker: AufmassAuftragsdatenWorker? = null,
        val lang: String = "",
        val status: String = "",
        val worker: AufmassAuftragsdatenWorker = AufmassAuftragsdatenWorker(),
        val test: String? = null
) : Serializable
