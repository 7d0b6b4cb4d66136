/*
 * Declares an empty class with no members or behavior.
 */
package kr.galrirel.player.adapter

class DropDownAdapter {

}
