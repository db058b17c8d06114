/*
 * Declares an empty public class with no fields or methods.
 */
package de.telbezo.eTicketVerification;

public class DataBindingTriggerClass {
}
