package com.dorrotra.desktop

/** Writes a section's fresh catalog to the catalog cache. */
internal fun writeSectionCatalog(profile: Profile, kind: MediaKind, items: List<MediaEntry>) {
    // Same delegation as writeProfileCatalog, keyed by profile and kind.
    CatalogCache.write(profile, kind, items)
}
