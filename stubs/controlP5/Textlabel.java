/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

/** The sketch only declares a field of this type. */
public class Textlabel {
}
