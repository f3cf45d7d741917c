package com.dorrotra.desktop

/** Writes a freshly loaded section of a profile to the catalog cache. */
internal fun writeProfileCatalog(profile: Profile, kind: MediaKind, items: List<MediaEntry>) {
    // Identical to writeSectionCatalog; both delegate straight to CatalogCache.write.
    CatalogCache.write(profile, kind, items)
}
