/*
 * Draws a remote image by taking any bitmap ImageCache already holds at once, otherwise loading it
 * in a url-keyed effect while the placeholder box shows.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

/** Image loaded from `url` through [ImageCache]; shows `placeholder` until the bitmap is available. */
@Composable
fun RemoteImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit = {},
) {
    // Keyed on url, so a new url resets the state to that url's cached bitmap instead of keeping
    // the old one.
    var bitmap by remember(url) { mutableStateOf(ImageCache.cached(url)) }
    LaunchedEffect(url) {
        // The load is skipped when the cache already supplied a bitmap.
        if (bitmap == null) bitmap = ImageCache.load(url)
    }
    // A local copy lets the null check smart-cast, which a delegated property cannot.
    val bmp = bitmap
    if (bmp != null) {
        Image(bitmap = bmp, contentDescription = null, modifier = modifier, contentScale = contentScale)
    } else {
        Box(modifier) { placeholder() }
    }
}
