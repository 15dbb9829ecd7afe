/*
 * Lists text capture targets for vehicle components, plus a UNIVERSAL choice.
 */
package com.valdetra.datacapture.config

enum class DaimlerTextCaptureConfig {
    COMPONENT_LEAFSUSPENSION,
    COMPONENT_AIRTANK,
    COMPONENT_VINNUMBER,
    COMPONENT_VINPLATE,
    COMPONENT_VINSTICKER,
    UNIVERSAL
}
