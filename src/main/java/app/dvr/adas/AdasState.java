/*
 * Start-up stages of the ADAS engine in the order they are reached; the last two are alternatives.
 */
package app.dvr.adas;

/**
 * Where the ADAS engine stands, as MainService follows it: INIT until AdasCore reports onInited,
 * then VERIFIED or REFUSED by the licence check.
 */
public enum AdasState {
    INIT,
    INITED,
    VERIFIED,
    REFUSED
}
