/*
 * Defines date patterns for deck labels, pairing two-digit or four-digit years with Korean
 * month/day text.
 */
package com.brirevel.app

import java.time.format.DateTimeFormatter

private val FMT_DECK_SHORT_YEAR = DateTimeFormatter.ofPattern("yy.MM.dd")

private val FMT_DECK_FULL_YEAR = DateTimeFormatter.ofPattern("yyyy.MM.dd")

private val FMT_DECK_MONTH_DAY = DateTimeFormatter.ofPattern("M월 d일")

private val FMT_DECK_YEAR_MONTH = DateTimeFormatter.ofPattern("yy년 M월")
