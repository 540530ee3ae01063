/*
 * Holds one article record as immutable, serializable values: a top-level class of strings,
 * numbers and lists, plus nested types for linked records and localized texts. Each relation
 * wrapper's dest carries the linked record's key, its key_firebase and a per-language name, and
 * some add sortpoints or an image. The text holders keep one string per language code, each empty
 * by default. Values enter only through constructors and leave through read-only properties, copy
 * and equals. The SerializedName annotations give Gson the snake_case JSON key for a camelCase
 * property, and every other property uses its own name as the key.
 */
package de.raltelix.hsk.content

import java.io.Serializable

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so on the JVM Kotlin also generates a no-argument constructor.
 * equals and hashCode cover all fields. The untyped fields default to null, so an article and all
 * its parts stay serializable. A default 0 or "" cannot be told apart from a stored 0 or empty
 * string. images may be null as well as empty, so readers must handle both.
 */
data class DkArticle(
        val mindepth: Int = 0,
        val findable: String = "",
        val totrans: List<String> = listOf(),
        val image: ViurFile? = null,
        val sortpoints: Int = 0,
        val hinten: String = "",
        val maxheight: Int = 0,
        val iconsoptional: List<Iconsoptional> = listOf(),
        val minwidth: Int = 0,
        val behinderte: String = "",
        val vorne: String = "",
        val design: String = "",
        val griff: List<Griff> = listOf(),
        val images: List<ViurFile>? = listOf(),
        val einstieg: String = "",
        val mbivalidated: Any? = null,
        val bauform: String = "",
        val maxwidth: Int = 0,
        val fnImportOverrides: Any? = null,
        val minheight: Int = 0,
        val picto: ViurFile? = null,
        val optikdescr: String = "",
        val details: List<Detail> = listOf(),
        val descr: Descr = Descr(),
        val changedate: String = "",
        val available: List<String> = listOf(),
        val door: String = "",
        val pictxt: Pictxt = Pictxt(),
        val showtable: String = "",
        @field:SerializedName("werksnorm_name2") val werksnormName2: Any? = null,
        @field:SerializedName("werksnorm_name1") val werksnormName1: String = "",
        @field:SerializedName("key_firebase") val keyFirebase: String = "",
        val optik: List<Optik> = listOf(),
        val tovalid: List<String> = listOf(),
        val serie: Serie = Serie(),
        val mirroropentyp: String = "",
        val key: String = "",
        val metaDescr: MetaDescr = MetaDescr(),
        val grundform: String = "",
        val festelement: String = "",
        val scharnier: List<Scharnier> = listOf(),
        val creationdate: String = "",
        val name: Name = Name(),
        val glass: List<Glas> = listOf(),
        val shortdescr: Shortdescr = Shortdescr(),
        val morearts: List<Any?> = listOf(),
        val iconsserien: List<Iconsserien> = listOf(),
        val einbauort: String = "",
        val maxdepth: Int = 0,
        val imagesubline: Imagesubline = Imagesubline(),
        val metaKeywords: MetaKeywords = MetaKeywords(),
        val nohinge: Boolean = false
) : Serializable {

    // Like the other relation wrappers, dest holds the referenced record and rel defaults to null.
    data class Iconsoptional(
            val dest: Dest = Dest(),
            val rel: Any? = null
    ) : Serializable {
        /**
         * key and keyFirebase identify the linked record, and name labels it per language. Because
         * equals covers all three fields, two links to the same key with different labels compare
         * unequal.
         */
        data class Dest(
                val name: Name = Name(),
                val key: String = "",
                @field:SerializedName("key_firebase") val keyFirebase: String = ""
        ) : Serializable {
            /**
             * Nine language codes, each empty by default, so a missing translation reads as an
             * empty string and a fallback must test for emptiness. Every nested Name is a separate
             * type, so instances of different Name types never compare equal even when their
             * strings match.
             */
            data class Name(
                    val ru: String = "",
                    val fr: String = "",
                    val en: String = "",
                    val nl: String = "",
                    val dk: String = "",
                    val no: String = "",
                    val de: String = "",
                    val it: String = "",
                    val se: String = ""
            ) : Serializable
        }
    }

    // Holds only nl, de and en, so any other language has no picture text here.
    data class Pictxt(
            val nl: String = "",
            val de: String = "",
            val en: String = ""
    ) : Serializable

    // Element type of the scharnier list, which defaults to empty. The nohinge flag on the article
    // is separate, and nothing in this class ties the two together.
    data class Scharnier(
            val dest: Dest = Dest(),
            val rel: Any? = null
    ) : Serializable {
        data class Dest(
                val name: Name = Name(),
                val key: String = "",
                @field:SerializedName("key_firebase") val keyFirebase: String = ""
        ) : Serializable {
            data class Name(
                    val ru: String = "",
                    val fr: String = "",
                    val en: String = "",
                    val nl: String = "",
                    val dk: String = "",
                    val no: String = "",
                    val de: String = "",
                    val it: String = "",
                    val se: String = ""
            ) : Serializable
        }
    }

    // Element type of the glass list, which is named differently from this class.
    data class Glas(
            val dest: Dest = Dest(),
            val rel: Any? = null
    ) : Serializable {
        /**
         * Unlike the article's image and picto, which default to null, image here is non-nullable
         * and defaults to a fresh ViurFile(). The positional order here is image, sortpoints,
         * name, key, keyFirebase.
         */
        data class Dest(
                val image: ViurFile = ViurFile(),
                val sortpoints: Int = 0,
                val name: Name = Name(),
                val key: String = "",
                @field:SerializedName("key_firebase") val keyFirebase: String = ""
        ) : Serializable {
            data class Name(
                    val ru: String = "",
                    val fr: String = "",
                    val en: String = "",
                    val nl: String = "",
                    val dk: String = "",
                    val no: String = "",
                    val de: String = "",
                    val it: String = "",
                    val se: String = ""
            ) : Serializable
        }
    }

    // serie is a single wrapper, not a list, and it defaults to a Serie with an empty Dest rather
    // than null. Readers therefore cannot use null to detect a missing series and must check
    // fields such as key.
    data class Serie(
            val dest: Dest = Dest(),
            val rel: Any? = null
    ) : Serializable {
        /**
         * sortpoints comes last here but first in Optik.Dest and second in Glas.Dest. Positional
         * construction and destructuring differ between these Dest types, so named arguments keep
         * calls correct.
         */
        data class Dest(
                val name: Name = Name(),
                val key: String = "",
                @field:SerializedName("key_firebase") val keyFirebase: String = "",
                val sortpoints: Int = 0
        ) : Serializable {
            data class Name(
                    val ru: String = "",
                    val fr: String = "",
                    val en: String = "",
                    val nl: String = "",
                    val dk: String = "",
                    val no: String = "",
                    val de: String = "",
                    val it: String = "",
                    val se: String = ""
            ) : Serializable
        }
    }

    // Element type of the optik list. It is separate from the optikdescr string on the article.
    data class Optik(
            val dest: Dest = Dest(),
            val rel: Any? = null
    ) : Serializable {
        /**
         * component1 is sortpoints here but name in Serie.Dest. Destructuring code cannot be
         * reused across these Dest types.
         */
        data class Dest(
                val sortpoints: Int = 0,
                val name: Name = Name(),
                val key: String = "",
                @field:SerializedName("key_firebase") val keyFirebase: String = ""
        ) : Serializable {
            data class Name(
                    val ru: String = "",
                    val fr: String = "",
                    val en: String = "",
                    val nl: String = "",
                    val dk: String = "",
                    val no: String = "",
                    val de: String = "",
                    val it: String = "",
                    val se: String = ""
            ) : Serializable
        }
    }

    // Element type of the griff list, with the same name, key and keyFirebase shape as
    // Iconsoptional.Dest.
    data class Griff(
            val dest: Dest = Dest(),
            val rel: Any? = null
    ) : Serializable {
        data class Dest(
                val name: Name = Name(),
                val key: String = "",
                @field:SerializedName("key_firebase") val keyFirebase: String = ""
        ) : Serializable {
            data class Name(
                    val ru: String = "",
                    val fr: String = "",
                    val en: String = "",
                    val nl: String = "",
                    val dk: String = "",
                    val no: String = "",
                    val de: String = "",
                    val it: String = "",
                    val se: String = ""
            ) : Serializable
        }
    }

    // A flat text holder, not a relation. It has the same nine codes as Name but is a distinct
    // type, so a Name cannot be passed where an Imagesubline is expected.
    data class Imagesubline(
            val ru: String = "",
            val fr: String = "",
            val en: String = "",
            val nl: String = "",
            val dk: String = "",
            val no: String = "",
            val de: String = "",
            val it: String = "",
            val se: String = ""
    ) : Serializable

    // Element type of the iconsserien list. It is distinct from Serie, which holds the article's
    // single series link.
    data class Iconsserien(
            val dest: Dest = Dest(),
            val rel: Any? = null
    ) : Serializable {
        data class Dest(
                val name: Name = Name(),
                val key: String = "",
                @field:SerializedName("key_firebase") val keyFirebase: String = ""
        ) : Serializable {
            data class Name(
                    val ru: String = "",
                    val fr: String = "",
                    val en: String = "",
                    val nl: String = "",
                    val dk: String = "",
                    val no: String = "",
                    val de: String = "",
                    val it: String = "",
                    val se: String = ""
            ) : Serializable
        }
    }

    // Has only the notused flag, which defaults to false. Gson skips any other keys under
    // metaKeywords in the input, so they are lost.
    data class MetaKeywords(
            val notused: Boolean = false
    ) : Serializable

    // The article's own name type. It is separate from the Name types nested inside each Dest.
    data class Name(
            val ru: String = "",
            val fr: String = "",
            val en: String = "",
            val nl: String = "",
            val dk: String = "",
            val no: String = "",
            val de: String = "",
            val it: String = "",
            val se: String = ""
    ) : Serializable

    // Has only nl, fr, de and en, fewer codes than Name, so ru, dk, no, it and se have no
    // description.
    data class Descr(
            val nl: String = "",
            val fr: String = "",
            val de: String = "",
            val en: String = ""
    ) : Serializable

    // Same single notused flag as MetaKeywords, but a distinct type, so instances of the two never
    // compare equal.
    data class MetaDescr(
            val notused: Boolean = false
    ) : Serializable

    // Has the same four languages as Descr but is a separate type, so a Descr cannot be used as a
    // short description without copying its fields.
    data class Shortdescr(
            val nl: String = "",
            val fr: String = "",
            val de: String = "",
            val en: String = ""
    ) : Serializable

    // Element type of the details list, which defaults to an empty list and is never null.
    data class Detail(
            val dest: Dest = Dest(),
            val rel: Any? = null
    ) : Serializable {
        /**
         * Has the same fields as Griff.Dest, but copy and equals work only within this type.
         */
        data class Dest(
                val name: Name = Name(),
                val key: String = "",
                @field:SerializedName("key_firebase") val keyFirebase: String = ""
        ) : Serializable {
            data class Name(
                    val ru: String = "",
                    val fr: String = "",
                    val en: String = "",
                    val nl: String = "",
                    val dk: String = "",
                    val no: String = "",
                    val de: String = "",
                    val it: String = "",
                    val se: String = ""
            ) : Serializable
        }
    }
}
