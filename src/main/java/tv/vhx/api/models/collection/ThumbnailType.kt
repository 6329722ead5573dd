/*
 * Names three thumbnail shapes: default, square and vertical.
 */
package tv.vhx.api.models.collection

enum class ThumbnailType { DEFAULT, SQUARE, VERTICAL }
