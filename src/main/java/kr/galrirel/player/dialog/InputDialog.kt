/*
 * Declares InputDialog as a class with no members or constructor parameters.
 */
package kr.galrirel.player.dialog

class InputDialog
