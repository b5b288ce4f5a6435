/*
 * Declares an empty final class with no fields or methods.
 */
package pl.dalrolor.naszezakupy;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {}
