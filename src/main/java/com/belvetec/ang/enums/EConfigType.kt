/*
 * Profile kinds, each recognised by its share-link prefix.
 */
package com.belvetec.ang.enums

/** Profile kinds the app imports, with the scheme of their share links. */
enum class EConfigType(val protocolScheme: String) {
    AMNEZIAWG("awg://"),
    VLESS("vless://"),
}
