/*
 * Declares a class with no fields or methods of its own.
 */
package com.galbelia.core.aiv;

public class JiraAuthFilter {
}
