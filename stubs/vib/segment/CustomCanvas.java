package vib.segment;

/**
 * Stand-in for VIB's CustomCanvas (vib.segment.CustomCanvas), which no registry
 * serves. FNTDdisplay only declares a field of this type.
 */
public class CustomCanvas {
}
