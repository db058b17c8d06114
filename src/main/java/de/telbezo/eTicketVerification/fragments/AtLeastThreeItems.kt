/*
 * RxJava predicate that accepts a list only when it has three or more entries, so a size of 2
 * fails.
 */
package de.telbezo.eTicketVerification.fragments

import io.reactivex.rxjava3.functions.Predicate

object AtLeastThreeItems : Predicate<List<Unit>> {
    override fun test(t: List<Unit>): Boolean {
        return t.size >= 3
    }
}
