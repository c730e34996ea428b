package com.brirevel.app

/** Where an [Analysis] was read: on the phone, or by the app's server. */
enum class AnalysisMethod { DEVICE, CLOUD }
