package com.vellelia.truelifelogin.constants

/**
 * value is a display label, not a lookup key.
 */
enum class MappingCase(val value: String) {
    FAILED("Mapping Failed"),
    ALREADY("Mapping Already"),
    SUCCESS("Mapping Success")
}
