package com.dorrotra.desktop

/** Reads every section of a profile from the catalog cache. */
internal fun readCachedCatalogs(profile: Profile): Map<MediaKind, List<MediaEntry>?> =
    MediaKind.entries.associateWith { kind -> CatalogCache.read(profile, kind) }
