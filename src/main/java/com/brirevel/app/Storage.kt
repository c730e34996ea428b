/*
 * Storage locations, each with its display label.
 */
package com.brirevel.app

enum class Storage(val label: String) { FRIDGE("냉장"), FREEZER("냉동"), PANTRY("상온"), OTHER("기타") }
