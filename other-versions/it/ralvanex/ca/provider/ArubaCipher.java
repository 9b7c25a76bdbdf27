/*
 * Declares an empty public class with no fields or methods.
 */
package it.ralvanex.ca.provider;

public class ArubaCipher {

}
