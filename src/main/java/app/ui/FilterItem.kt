package app.ui

/**
 * One status section: the keys of this worker's Aufmass documents in that status, and whether
 * the section is selected. Compared by identity, so each row is its own item.
 */
class FilterItem(val entries: List<String>, var isSelected: Boolean = false)
