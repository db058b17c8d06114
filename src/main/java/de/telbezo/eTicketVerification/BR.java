/*
 * Assigns binding property numbers: 0 for _all and 1 for main_view_model.
 */
package de.telbezo.eTicketVerification;

public class BR {
  public static final int _all = 0;
  public static final int main_view_model = 1;
}
