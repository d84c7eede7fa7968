/*
 * Adapts Glide so that a PathNode model loads as its file. Each request goes to the registry's
 * File-to-InputStream loader, which does the loading and supplies the cache key.
 */
package com.daltalin.filemanager

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.File
import java.io.InputStream

/**
 * Lets Glide load a PathNode (a FileView's thumbnail) through Glide's own loader of its file.
 */
class PathNodeLoader(private val fileLoader: ModelLoader<File, InputStream>) : ModelLoader<PathNode, InputStream> {

    override fun buildLoadData(model: PathNode, width: Int, height: Int, options: Options) =
            fileLoader.buildLoadData(model.file, width, height, options)

    /**
     * Every PathNode is accepted; whether its file can be read is left to the file loader.
     */
    override fun handles(model: PathNode) = true

    class Factory : ModelLoaderFactory<PathNode, InputStream> {
        /**
         * Looks up the File loader in Glide's registry each time the factory is built.
         */
        override fun build(multiFactory: MultiModelLoaderFactory) =
                PathNodeLoader(multiFactory.build(File::class.java, InputStream::class.java))

        override fun teardown() {}
    }
}
