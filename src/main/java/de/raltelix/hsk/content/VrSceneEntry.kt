package de.raltelix.hsk.content

/**
 * One VR scene of vr/vrcontent.json. assetName is the base of its panoramas vr/<assetName>_*.webp,
 * previewImageName the asset path of its list image.
 */
data class VrSceneEntry(
    val name: String = "",
    val key: String = "",
    val assetName: String = "",
    val previewImageName: String = ""
)
