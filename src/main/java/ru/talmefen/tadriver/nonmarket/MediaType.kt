/*
 * Distinguishes two kinds of media: images and videos.
 */
package ru.talmefen.tadriver.nonmarket

enum class MediaType {
    IMAGE, VIDEO
}
