/*
 * Room DAO for the organisation reference tables in TicketDatabase. Each table has a bulk insert
 * and a delete-all, and the name lookups read only the highest version stored for a tariff or
 * organisation, so older versions can stay in a table without being returned.
 */
package de.telbezo.eTicketVerification.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import de.telbezo.eTicketVerification.database.entities.Comb
import de.telbezo.eTicketVerification.database.entities.Location
import de.telbezo.eTicketVerification.database.entities.Organisation
import de.telbezo.eTicketVerification.database.entities.Product
import de.telbezo.eTicketVerification.database.entities.TariffArea

@Dao
interface OrgDao {

    @Insert
    fun insertOrganisations(organisations: List<Organisation>)
    @Query("DELETE FROM organisations")
    fun deleteOrgs()

    /**
     * No LIMIT: if several rows share the id, the first row returned supplies the name, and no row
     * gives null.
     */
    @Query("select name from organisations where id = :orgId")
    fun getOrgName(orgId:Int): String?

    @Insert
    fun insertProducts(products: List<Product>)
    @Query("DELETE FROM products")
    fun deleteProducts()

    @Insert
    fun insertLocations(locations: List<Location>)
    @Query("DELETE FROM locations")
    fun deleteLocations()

    @Insert
    fun insertCombs(combs: List<Comb>)
    @Query("DELETE FROM combs")
    fun deleteCombs()

    @Insert
    fun insertTariffs(tariffs: List<TariffArea>)
    @Query("DELETE FROM tariffareas")
    fun deleteTariffs()

    /**
     * MAX(version) is taken over the whole tariff, not per product. Example: tariff 5 has rows in
     * versions 1 and 2, so only version 2 is searched, and a product present only in version 1
     * yields null. The location and tariff-area lookups below use the same pattern.
     */
    @Query("select productName from products where tariffId = :tariffId and productId = :productId and version = (SELECT MAX(version) FROM products WHERE tariffId = :tariffId)")
    fun getProductName(productId:Int, tariffId:Int): String?


    @Query("select stopPointName from locations where tariffId = :tariffId and stopPointRef = :locationId and version = (SELECT MAX(version) FROM locations WHERE tariffId = :tariffId)")
    fun getLocationName(locationId:Int, tariffId:Int): String?

    @Query("select id from tariffareas where organizationId = :orgId and version = (SELECT MAX(version) FROM tariffareas WHERE organizationId = :orgId)")
    fun getTariffOfOrg(orgId: Int): Int

}
