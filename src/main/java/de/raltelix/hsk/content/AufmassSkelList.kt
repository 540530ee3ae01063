/*
 * Lookup tables that turn stored customer-title, country and measurement-status keys into German
 * display labels and back, plus the ordered status keys used for filtering.
 */
package de.raltelix.hsk.content

/**
 * Both "" and the literal text "null" map to "", so a missing title shows as blank.
 */
val customerTitleKeyToSexName: Map<String,String > = mapOf(
    "fam" to "Familie",
    "f" to "Frau",
    "m" to "Herr",
    "" to "",
    "null" to ""
)
val sexNamesToCustomerTitleKey: Map<String,String > = mapOf(
    "Familie" to "fam",
    "Frau" to "f",
    "Herr" to "m",
    "" to "",
    "null" to ""
)

val countryKeyToCountryName: Map<String,String > = mapOf(
    "de" to "Deutschland",
    "nl" to "Niederlande",
    "fr" to "Frankreich",
    "at" to "\u00d6sterreich",
    "ch" to "Schweiz",
    "gb" to "Gro\u00dfbritannien",
    "" to "",
    "null" to ""
)
/**
 * Unlike the forward map, this one has no "" or "null" entries, so get returns null for a blank
 * name.
 */
val countryNameToCountryKey: Map<String,String > = mapOf(
    "Deutschland" to "de",
    "Niederlande" to "nl",
    "Frankreich" to "fr",
    "Schweiz" to "ch",
    "\u00d6sterreich" to "at",
    "Gro\u00dfbritannien" to "gb",
)
/**
 * An empty key shows "Status unbekannt"; a key absent here, such as "all", gives null.
 */
val aufmassStates: Map<String, String> = mapOf(
    "assigned" to "Zugewiesen",
    "measurement completed" to "Abgeschlossen",
    "completed" to "Mit Produkt abgeschlossen",
    "sent" to "Gesendet",
    "rejected" to "Zur\u00fcckgewiesen",
    "accepted" to "Abgenommen",
    "" to "Status unbekannt"
)

/**
 * Same keys in the same order as filterNames, with "all" first; "all" has no entry in
 * aufmassStates.
 */
val aufmassStatusList = listOf<String>(
    "all",
        "assigned",
        "measurement completed",
        "completed",
        "sent",
        "rejected",
        "accepted"
)

var filterNames: List<List<String>> = listOf(
    listOf("all","Alle"),
    listOf("assigned","Zugewiesen"),
    listOf("measurement completed","Abgeschlossen"),
    listOf("completed","Mit Produkt abgeschlossen"),
    listOf("sent","Gesendet"),
    listOf("rejected","Zur\u00fcckgewiesen"),
    listOf("accepted","Abgenommen")
)
