package com.obbetec.demo

/**
 * One demo button: id is its tag and view id, name its label.
 */
class Item(val id: Int, val name: String)
