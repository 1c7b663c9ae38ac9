/*
 * Each rank has a string value and a hierarchy number from 1 to 6.
 */
package com.mitarex.app.models

enum class Designation(val value: String, val hierarchy: Int) {
    PI("PI", 1),
    PSI("PSI", 2),
    ASI("ASI", 3),
    HC("HC", 4),
    PC("PC", 5),
    TRB("TRB", 6)
}
