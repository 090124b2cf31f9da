/*
 * Declares a public class with no members.
 */
package org.melberia.android.tumblr;

public class EmptyPlaceholder{
}
