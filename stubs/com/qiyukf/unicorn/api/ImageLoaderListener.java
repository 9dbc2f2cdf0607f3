// Stand-in for the QiYu SDK (ImageLoaderListener): handed to UnicornImageLoader.loadImage.
package com.qiyukf.unicorn.api;

public interface ImageLoaderListener {
}
