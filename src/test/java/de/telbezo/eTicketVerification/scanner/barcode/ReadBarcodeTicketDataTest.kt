/*
 * Feeds barcodes built by SampleBarcodes to readBarcodeTicketData and checks the parsed status and
 * entitlement fields. For the rating checks, it sets each entitlement's validity level against a
 * fake blacklist and takes the overall level from getValidEntitlement. The VDV-KA tests vary the
 * dates, product, certifying CA, tag-85 content and one signature byte. The UIC tests vary the key
 * type, the text record and one signature byte. The last test shows that a handy ticket and random
 * bytes yield only error data.
 */
package de.telbezo.eTicketVerification.scanner.barcode

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.telbezo.eTicketVerification.database.daos.BlacklistDao
import de.telbezo.eTicketVerification.database.entities.BlacklistEntry
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.util.getEntitlementValidity
import de.telbezo.eTicketVerification.util.getValidEntitlement
import de.telbezo.eTicketVerification.util.validityToText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random

/** Scanned bytes to a rated ticket, as the scanners hand them to readBarcodeTicketData. */
@RunWith(RobolectricTestRunner::class)
class ReadBarcodeTicketDataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The blacklist as downloaded: it holds entitlement 12345678 of organisation 3000 only when told to. */
    private class Blacklist(val blocked: Boolean) : BlacklistDao {
        // Matches only the ticket vdvKa always writes (type B, organisation 3000, number
        // 12345678). So blocked = true blacklists every sample VDV-KA ticket, and false blacklists
        // none; the other members do nothing or return empty.
        override fun isBlacklisted(type: String, orgId: Int, number: Long) =
            if (blocked && type == "B" && orgId == 3000 && number == 12345678L) BlacklistEntry(type, orgId, number, 1, 0) else null
        override fun insertEntities(entities: List<BlacklistEntry>) = Unit
        override fun getEntryByKeys(orgId: Int, number: Long): BlacklistEntry? = null
        override fun deleteAllEntities() = Unit
        override fun getCount() = 0
        override fun firstEntry(): BlacklistEntry? = null
    }

    /**
     * single() throws unless there is exactly one entitlement, so each use also checks that count.
     */
    private fun ETicketData.entitlement() = entitlements.single() as ParsedEntitlement

    /** Rates the entitlements the way the main screen does before it shows them. */
    private fun ETicketData.rate(blocked: Boolean = false): ValidityLevel {
        // Each entitlement gets its level from a new fake blacklist. getValidEntitlement then
        // picks the result, and only the level part of its pair is returned.
        entitlements.forEach { (it as ParsedEntitlement).run { entitlementValidityLevel = getEntitlementValidity(Blacklist(blocked)) } }
        return getValidEntitlement().first
    }

    @Test
    fun signedVdvKaDeutschlandticketInsideItsDatesIsValid() {
        // From yesterday to 29 days ahead, so now lies inside. Both dates are cut to the whole
        // minute, which the compact format keeps exactly, so validFrom and validTo can equal them.
        val from = SampleBarcodes.daysFromNow(-1)
        val to = SampleBarcodes.daysFromNow(29)
        val ticket = SampleBarcodes.vdvKa(110001, from, to).readBarcodeTicketData(context)

        assertEquals(TicketStatusLevel.VALID, ticket.status.ticketstatus)
        val entitlement = ticket.entitlement()
        assertEquals("Erika Mustermann", entitlement.passengerName)
        assertEquals(from, entitlement.validFrom)
        assertEquals(to, entitlement.validTo)
        // These three come from vdvKa's defaults: product 9999, organisation 3000 and ticket
        // number 12345678.
        assertEquals("9999", entitlement.productID)
        assertEquals("3000", entitlement.kvporgid)
        assertEquals("12345678", entitlement.ticketId)
        // vdvKa's zone record carries 100001, 1 and 2, which the text shows after RN: and Zonen:.
        assertTrue(entitlement.additionalInfo, entitlement.additionalInfo.contains("RN:100001 Zonen: 1,2"))
        assertTrue(entitlement.additionalInfo, entitlement.additionalInfo.contains("Bezahlart: 1 Bargeld"))
        assertEquals(ValidityLevel.VALID, ticket.rate())
        assertEquals("gültig", ValidityLevel.VALID.validityToText())
    }

    @Test
    fun vdvKaRatingFollowsDatesProductAndBlacklist() {
        // product goes into both places vdvKa writes it. A null day passes a null date, which
        // compact() writes as four zero bytes.
        fun rated(from: Int?, to: Int?, product: Int = 9999, blocked: Boolean = false) =
            SampleBarcodes.vdvKa(110001, from?.let(SampleBarcodes::daysFromNow), to?.let(SampleBarcodes::daysFromNow), product)
                .readBarcodeTicketData(context).rate(blocked)

        assertEquals(ValidityLevel.NOT_VALID_ANYMORE, rated(-60, -30))
        assertEquals(ValidityLevel.NOT_VALID_YET, rated(3, 30))
        assertEquals(ValidityLevel.NO_VALID_DATE_FOUND, rated(-1, null))
        // The dates match the valid case, so only product 1234 in place of 9999 turns the rating
        // into NO_GERMAN_TICKET.
        assertEquals(ValidityLevel.NO_GERMAN_TICKET, rated(-1, 29, product = 1234))
        assertEquals(ValidityLevel.BLACKLISTED, rated(-1, 29, blocked = true))
    }

    @Test
    fun caIdAbove120000GivesATestTicket() {
        // CA 120001 selects the other sample certificate; the ticket is still parsed in full but
        // marked as a test ticket.
        val ticket = SampleBarcodes.vdvKa(120001, SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(29))
            .readBarcodeTicketData(context)

        assertEquals(TicketStatusLevel.TEST_TICKET, ticket.status.ticketstatus)
        assertEquals("Erika Mustermann", ticket.entitlement().passengerName)
    }

    @Test
    fun vdvKaWithoutBirthDateReadsTheFieldsAfterIt() {
        // x85 replaces the whole tag-85 content, so the bytes passed below are all the entitlement
        // data there is.
        fun read(x85: ByteArray) = SampleBarcodes.vdvKa(110001, SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(29), x85 = x85)
            .readBarcodeTicketData(context).entitlement()

        // Tag DB with length 21: five zero bytes where vdvKa's own passenger record has nonzero
        // ones, then the 16 bytes of the name. The name must still be read, with no birthday.
        val passenger = read(byteArrayOf(0xDB.toByte(), 21, 0, 0, 0, 0, 0) + "Erika#Mustermann".toByteArray())
        assertEquals("Erika Mustermann", passenger.passengerName)
        assertEquals(null, passenger.passengerBirthday)
        // Twelve bytes that start with none of the tags vdvKa writes; the class must still come
        // out as 2.
        val fixedLayout = read(byteArrayOf(1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3, 2))
        assertTrue(fixedLayout.additionalInfo, fixedLayout.additionalInfo.contains("Klasse: 2"))
    }

    @Test
    fun forgedVdvKaSignatureIsNoValidBarcode() {
        val barcode = SampleBarcodes.vdvKa(110001, SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(29))
        // Index 10 lies inside the 128 signature bytes that follow vdvKa's three leading bytes.
        // The whole ticket is then rejected, with no entitlement.
        barcode[10] = (barcode[10] + 1).toByte()

        val ticket = barcode.readBarcodeTicketData(context)

        assertEquals(TicketStatusLevel.ERROR, ticket.status.ticketstatus)
        assertTrue(ticket.entitlements.isEmpty())
    }

    @Test
    fun uicTicketSignedWithTheSampleKeyGivesItsEntitlementAndIssuer() {
        // Version 01 with the DSA sample key, valid from yesterday to 20 days ahead.
        val ticket = SampleBarcodes.uic(SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(20))
            .readBarcodeTicketData(context)

        assertEquals(TicketStatusLevel.VALID, ticket.status.ticketstatus)
        val entitlement = ticket.entitlement()
        assertEquals("UIC 918.3", entitlement.barcodeType)
        assertEquals("Sample Rail", entitlement.issuerName)
        assertEquals("9999", entitlement.productID)
        assertEquals("Erika Mustermann", entitlement.passengerName)
        assertEquals(ValidityLevel.VALID, ticket.rate())
    }

    @Test
    fun uicTicketSignedWithTheSampleRsaKeyNamesItsIssuer() {
        // Version 02 with the RSA key and 64 signature bytes; the same issuer must still be named.
        val ticket = SampleBarcodes.uic(SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(20), rsa = true)
            .readBarcodeTicketData(context)

        assertEquals("Sample Rail", ticket.entitlement().issuerName)
    }

    @Test
    fun uicTextFieldWithOneIsoDateKeepsTheTicket() {
        // Adds a U_TLAY record with one date in its text between the head and the ticket record.
        // The ticket must stay valid and keep its passenger.
        val ticket = SampleBarcodes.uic(SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(20), text = "Ausgestellt 2025-06-01")
            .readBarcodeTicketData(context)

        assertEquals(TicketStatusLevel.VALID, ticket.status.ticketstatus)
        assertEquals("Erika Mustermann", ticket.entitlement().passengerName)
    }

    @Test
    fun uicTicketWithABrokenSignatureNamesNoIssuer() {
        val barcode = SampleBarcodes.uic(SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(20))
        // Index 20 lies inside the 50 signature bytes after the 14-character #UT01999900001
        // header. Unlike the VDV-KA case, the entitlement is still parsed, only without an issuer
        // name.
        barcode[20] = (barcode[20] + 1).toByte()

        assertEquals("", barcode.readBarcodeTicketData(context).entitlement().issuerName)
    }

    @Test
    fun handyTicketAndRandomBytesGiveTheirErrorData() {
        // A handy ticket gets the reading-error reason, not the unknown-barcode one the random
        // bytes get.
        val handyTicket = "HT#".toByteArray() + byteArrayOf(1, 1, 0, 0, 0) + ByteArray(128) { 0xFF.toByte() }
        // Seed 7 yields the same 200 bytes on every run.
        val random = ByteArray(200).also { Random(7).nextBytes(it); it[0] = 0x01 }

        val handy = handyTicket.readBarcodeTicketData(context)
        assertEquals(TicketStatusLevel.ERROR, handy.status.ticketstatus)
        assertEquals("Fehler beim Lesen des Tickets aufgetreten!", handy.status.reason)

        val unknown = random.readBarcodeTicketData(context)
        assertEquals(TicketStatusLevel.ERROR, unknown.status.ticketstatus)
        assertEquals("Kein gültiger Barcode erkannt", unknown.status.reason)
        assertTrue(unknown.entitlements.isEmpty())
    }
}
