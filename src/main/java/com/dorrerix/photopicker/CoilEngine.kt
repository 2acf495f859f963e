/*
 * Adapts Coil to the photo picker's ImageEngine, so the picker's thumbnails and previews load
 * through Coil's shared image loader. Each method builds one request aimed at the given view. It
 * runs that request with the loader taken from the view's own context and ignores the context
 * argument. A null view means nothing is loaded. Animated GIF support is reported as off.
 */
package com.dorrerix.photopicker

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import coil.Coil
import coil.request.LoadRequest
import com.zhihu.matisse.engine.ImageEngine

class CoilEngine : ImageEngine {

    override fun supportAnimatedGif(): Boolean {
        return false
    }

    /**
     * Thumbnails are cropped to fill the cell and requested as a resize-by-resize square, with the
     * placeholder shown until the image arrives.
     */
    override fun loadThumbnail(
        context: Context?,
        resize: Int,
        placeholder: Drawable?,
        imageView: ImageView?,
        uri: Uri?
    ) {
        imageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView?.apply {
            Coil.imageLoader(this.context).execute(
                LoadRequest.Builder(this.context)
                    .data(uri)
                    .placeholder(placeholder)
                    .size(resize, resize)
                    .target(this)
                    .build()
            )
        }
    }


    /**
     * Requests the image at resizeX by resizeY, with no placeholder.
     */
    override fun loadImage(
        context: Context?,
        resizeX: Int,
        resizeY: Int,
        imageView: ImageView?,
        uri: Uri?
    ) {
        imageView?.apply {
            Coil.imageLoader(this.context).execute(
                LoadRequest.Builder(this.context)
                    .data(uri)
                    .size(resizeX, resizeY)
                    .target(this)
                    .build()
            )
        }
    }

    /**
     * Builds the same request as loadImage, with no GIF-specific option set.
     */
    override fun loadGifImage(
        context: Context?,
        resizeX: Int,
        resizeY: Int,
        imageView: ImageView?,
        uri: Uri?
    ) {
        imageView?.apply {
            Coil.imageLoader(this.context).execute(
                LoadRequest.Builder(this.context)
                    .data(uri)
                    .size(resizeX, resizeY)
                    .target(this)
                    .build()
            )
        }
    }

    // Shows the placeholder drawable rather than the GIF itself
    override fun loadGifThumbnail(
        context: Context?,
        resize: Int,
        placeholder: Drawable?,
        imageView: ImageView?,
        uri: Uri?
    ) {
        imageView?.apply {
            Coil.imageLoader(this.context).execute(
                LoadRequest.Builder(this.context)
                    .data(placeholder)
                    .target(this)
                    .build()
            )
        }
    }
}
