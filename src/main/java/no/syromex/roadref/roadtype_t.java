/*
 * Road categories passed to SearchHelper; ROADTYPE_EMPTY marks unmatched spinner text.
 */
package no.syromex.roadref;

public enum roadtype_t
{
    ROADTYPE_EMPTY,
    ROADTYPE_E,
    ROADTYPE_R,
    ROADTYPE_F,
    ROADTYPE_K,
    ROADTYPE_P,
    ROADTYPE_S,
    ROADTYPE_G
}
