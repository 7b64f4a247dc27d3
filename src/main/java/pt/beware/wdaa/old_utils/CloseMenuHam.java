/*
 * Declares an empty public class with no fields or methods.
 */
package pt.beware.wdaa.old_utils;

public class CloseMenuHam {
}
