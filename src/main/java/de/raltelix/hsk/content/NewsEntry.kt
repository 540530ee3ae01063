/*
 * Serializable news record with a default on every field, which gives it a no-argument
 * constructor. name, descr and shortdescr map string keys to text.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class NewsEntry(
	val key: String = "",
	val key_firebase: String = "",
	val url: String = "",
	val keyvisual: ViurImageEntry = ViurImageEntry(),
	val available: List<String> = emptyList(),
	val sortpoints: Double = 0.0,
	val name: HashMap<String, String> = hashMapOf(),
	val descr: HashMap<String, String> = hashMapOf(),
	val shortdescr: HashMap<String, String> = hashMapOf(),
	val changedate: String = "",
	val creationdate: String = ""
) : Serializable
