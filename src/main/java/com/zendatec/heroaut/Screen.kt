package com.zendatec.heroaut

// ───────────────────────────── schermi ────────────────────────────────────────
enum class Screen { ENROLL, LOCK, MAIN }
