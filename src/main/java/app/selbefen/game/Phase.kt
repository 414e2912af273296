/*
 * Stages of a round's UI; the offline view model sets Playing and Results.
 */
package app.selbefen.game

enum class Phase { Connecting, Playing, Results }
