/*
 * Lists the four outcomes a swipe can resolve to, which Finds.swipe picks between.
 */
package app.selbefen.game

enum class FeedbackKind { New, Duplicate, NotAWord, TooShort }
