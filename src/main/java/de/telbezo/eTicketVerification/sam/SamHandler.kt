package de.telbezo.eTicketVerification.sam

import android.content.Context
import android.os.Build
import android.os.RemoteException
import android.util.Log
import com.sunmi.pay.hardware.aidl.AidlConstants
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2
import de.telbezo.eTicketVerification.activity.MainActivity
import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.util.hexStringToByteArray
import de.telbezo.eTicketVerification.parse.util.toHex
import de.telbezo.eTicketVerification.sam.datatypes.BetreiberChr
import de.telbezo.eTicketVerification.sam.datatypes.CvCert
import de.telbezo.eTicketVerification.sam.datatypes.KeyInfo
import de.telbezo.eTicketVerification.sam.datatypes.SamID
import de.lanbera.airiddriverandroid.AirIdCardTerminal
import de.lanbera.airiddriverandroid.AirIdCardTerminals
import de.lanbera.airiddriverandroid.AirIdScanListener
import de.lanbera.airiddriverandroid.ota.UpdateStateListener
import de.lanbera.airiddriverandroid.ota.Version
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner
import de.lanbera.airiddriverandroid.smartcardio.Card
import de.lanbera.airiddriverandroid.smartcardio.CardChannel
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory
import de.lanbera.airiddriverandroid.utility.DeviceConnector
import de.lanbera.airiddriverandroid.utility.DeviceListener
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.params.RSAKeyParameters
import sunmi.paylib.SunmiPayKernel
import java.io.Serializable
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.SecureRandom

object SamHandler : DeviceListener, UpdateStateListener, AirIdScanListener {

    var samID: SamID? = null
    var chr = byteArrayOf()

    private var challenge = byteArrayOf()
    private var orgID = 0

    private val terminals : ArrayList<String> = ArrayList()
    private var airIdCardTerminals: AirIdCardTerminals? = null
    private lateinit var connector: DeviceConnector
    private lateinit var card : Card
    private lateinit var cardChannel : CardChannel
    var loadKeyCounter: UInt = 0u

    private var context: WeakReference<Context>? = null
    private var mainActivity: MainActivity? = null

    var sunmiSamReady: Boolean = false

    private var existingSam = 0

    var readCardOptV2: ReadCardOptV2? = null

    fun initialize(context: Context, mainActivity: MainActivity){
        // The context is held weakly, so this singleton does not keep it alive.
        SamHandler.context = WeakReference(context)
        SamHandler.mainActivity = mainActivity

        // Only these models bind the Sunmi service; others depend on AirID.
        if(Build.MODEL.equals("D3 MINI") || Build.MODEL.startsWith("V2")){
            bindSunmiPaySDKService(context)
        } else {
            // The SAM sits in an AirID reader reached through the activity's connector.
            connector = mainActivity.connector
            connector.register(this)
            tryInitAirid(context)
        }
    }

    private fun tryInitAirid(context: Context) {
        connector.stop()
        terminals.clear()

        val thread = Thread {
            val oldAirid = airIdCardTerminals
            // The previous terminals are released before a new factory replaces them.
            if (oldAirid != null) oldAirid.release()

            // A new TerminalFactory instance is created each time startScan gets called.
            airIdCardTerminals = TerminalFactory.getInstanceAirId(context.applicationContext).terminals() as AirIdCardTerminals

            // startScan initiates the search for devices / terminals nearby.
            airIdCardTerminals!!.startScan(this, AirIdCardTerminalScanner.Mode.Bounded, AirIdCardTerminalScanner.Mode.Auto)
        }
        thread.start()
    }

    fun initSunmiSam(){
        // The first slot reporting status 2 wins, checked in the order PSAM0, SAM1, SAM2, SAM3. If
        // none reports it, the previously chosen slot is kept.
        val cardType = when {
            //Anstatt SAM0, PSAM0 verwenden
            readCardOptV2?.getCardExistStatus(AidlConstants.CardType.PSAM0.value) == 2 -> AidlConstants.CardType.PSAM0.value
            readCardOptV2?.getCardExistStatus(AidlConstants.CardType.SAM1.value) == 2 -> AidlConstants.CardType.SAM1.value
            readCardOptV2?.getCardExistStatus(AidlConstants.CardType.SAM2.value) == 2 -> AidlConstants.CardType.SAM2.value
            readCardOptV2?.getCardExistStatus(AidlConstants.CardType.SAM3.value) == 2 -> AidlConstants.CardType.SAM3.value
            else -> existingSam
        }
        existingSam = cardType
        // Zero means no slot has been chosen yet, so no APDUs are sent.
        if(existingSam == 0)
            return
        initSam()
    }

    fun initSam(): Boolean {
        // A SAM is only reachable through a bound Sunmi service or a found AirID terminal.
        if(!sunmiSamReady && terminals.size == 0){
            return false
        }
        var response : APDUResponse? = null
        response = connectSAMApplication()
        response = if (response.sw1 == 0x90) response else null
        if (response == null) return false

        samID = readSamID()
        // chr feeds the later MSE and internal-authenticate commands; a null parsed CHR leaves it
        // empty.
        chr = readBetreiberChr() ?: byteArrayOf() //SAM Betreiber CHR.

        // The overall result follows this command's status word; if it is not 90, the method
        // returns false.
        val activateResponse = transmitApdu(SFI.ACTIVATESTATE10.getAdpu())
        response = if (activateResponse.sw1 == 0x90) response else null
        return response != null
    }

    /**
     * Wählt die SAM-Applikation über ihren DF-Namen aus
     * CLA: 00
     * INS: A4
     * P1: 04 Auswahl über DF-Name
     * P2: 00
     * Lc: 0C
     * DF Name: D2760001354B41534D303100
     * Le: 00
     */
    fun connectSAMApplication(): APDUResponse {
        val selectApdu = "00A404000C" + "D276000135" + "4B41534D30310000"
        return transmitApdu(selectApdu)
    }

    /**
     * Manage Security Environment Befehl erzeugen
     * Der MSE-Befehl legt fest, welche Public Key Infrastruktur für den internal Authenticate oder External Authenticate Befehl genutzt werden soll.
     * Hierbei geht es darum, die entsprechenden Private und Public Keys und Zertifikate für die Personen / Objekte ausfindig zu machen.
     * CLA 00
     * INS 22
     * P1 C1
     * P2 A4
     * N Nc Lc 0E
     * D1: Control Reference Template for Authentication
     * D1 Template H 83
     * D1N1 mit CHR der Auth.-Schlüssel die verwendet werden soll -> Tag 83, Länge 0C
     * CHR 12 Byte
     */
    fun manageSecurityEnvironment(chr: ByteArray): APDUResponse {
        // Lc 0E = tag 83 + length 0C + 12 CHR bytes, so chr must be exactly 12 bytes.
        return transmitApdu("0022C1A40E" + "830C" + toHex(chr))
    }

    /**
     * Liest Zertifikat und Challenge vom SAM und authentisiert den Nutzer mit seinem Schlüssel am SAM
     */
    fun authenticate(userKey: RSAKeyParameters, userKeyCHR: ByteArray) {
        val certAuth = readCertAuth()
        // The challenge is fetched right before external authenticate, which hashes it.
        val challengeSam = readSamChallenge()
        val kExtern = externalAuthenticate(userKey, certAuth, challengeSam)
        internalAuthenticate(userKey, userKeyCHR, certAuth, challengeSam, kExtern)
    }

    /**
     * Manage Security Environment zur Prüfung eines Zertifikats
     * 002281B60A8308 + die letzten 8 Byte des CHR
     */
    fun manageSecurityEnvironmentVerifyCertificate(chr: ByteArray) {
        // The last 16 hex characters are the last 8 CHR bytes; Lc 0A = 83 + 08 + 8 bytes.
        transmitApdu("002281B60A8308" + toHex(chr).takeLast(16))
    }

    /**
     * Auswahl der Schlüssel mit denen das Chiffrieren im externen Authenticate genutzt werden soll
     * 0022C1A40E830C + CHR
     */
    fun manageSecurityEnvironmentAuthenticationExtInt() {
        transmitApdu("0022C1A40E" + "830C" + toHex(chr))
    }

    /**
     * External authenticate
     * 00 82 00 00 Lc Kryptogramm
     */
    fun externalAuthentication(chiffre: ByteArray) {
        // Lc is the cryptogram length as two hex digits, e.g. 128 bytes → "80".
        val lenKryptogram = String.format("%02X",chiffre.size)
        transmitApdu("00820000$lenKryptogram" + toHex(chiffre))
    }

    fun internalAutentication(nmChallenge : String) {
        // Lc 10 = 8 challenge bytes, so nmChallenge must be 16 hex chars, plus the last 8 CHR
        // bytes. The trailing 00 is Le.
        transmitApdu("0088000010" + nmChallenge+ toHex(chr).takeLast(16) + "00")
    }

    /**
     * Liest PVM keys aus
     * @return Liste mit Informationen zu den gespeicherten Keys im SAM
     */
    fun readPVMKs(): List<KeyInfo>{
        val keyInfo: MutableList<KeyInfo> = ArrayList()
        // 13, 14 and 41..78 make 40 IDs, sent as two hex digits, e.g. 13 → "0d".
        val piv = mutableListOf(13, 14)//AMT PIV_IDs
        for (i in 41..78) piv.add(i)
        val pivIds = piv.toIntArray()
        var keyInfoTemp: KeyInfo
        for (pivId in pivIds) { //KeyInfo auslesen
            var id = pivId.toString(16)
            id = id.padStart(2, '0')
            val sfi6 = SFI.KEYINFO6.getAdpu(id)
            val response = transmitApdu(sfi6)
            keyInfoTemp = KeyInfo(response.data)
            if (keyInfoTemp.keyID == 64 && keyInfoTemp.keyVersion != 0 && keyInfoTemp.usageLimit != 0) { //Verschlüsselungsverfahren und PKU beachten!!
                keyInfo.add(keyInfoTemp)
            }
        }
        // The extended list is read until the first keyID 0; entries with keyID 128 are skipped.
        for (i in 1..254) { //erweiterte KeyInfo auslesen
            var id = i.toString(16)
            id = id.padStart(2, '0')
            val sfi12 = SFI.KEYINFOEXTENPV12.getAdpu(id)
            val response = transmitApdu(sfi12)
            keyInfoTemp = KeyInfo(response.data)
            if (keyInfoTemp.keyID == 0) break
            if (keyInfoTemp.keyID == 128) continue //PKU - COnfig 2!!!
            if (keyInfoTemp.keyID == 64 && keyInfoTemp.usageLimit != 0) { //Verschlüsselungsverfahren und PKU beachten!!
                keyInfo.add(keyInfoTemp)
            }
        }
        return keyInfo
    }

    /**
     * Gibt die SAM ID zurück
     * @return SamID Objekt mit Daten, die auf dem SAM hinterlegt sind
     */
    fun readSamID(): SamID? {
        val sfi0x14 = SFI.SAMID1.getAdpu()
        var response: APDUResponse? = transmitApdu(sfi0x14)
        response = if (response?.sw1 == 0x90) response else null
            return if (response != null) SamID(response.data) else null
    }

    fun readTransactionCounter(): Int? {
        val sfi0x24 = SFI.TRANSAKTIONSCOUNTER4.getAdpu()
        var response: APDUResponse? = transmitApdu(sfi0x24)
        response = if (response?.sw1 == 0x90) response else null
        if (response != null) {
            val resultTransCount = ParsingData(response.data)
            // The first 2 response bytes are read as an unsigned counter.
            return resultTransCount.nextUInt(2).toInt()
        }
        return null
    }

    /**
     * @return byte[] Betreiber CHR, der als Tag auf dem SAM hinterlegt ist
     */
    fun readBetreiberChr(): ByteArray? {
        val sfi0x34 = SFI.SAMBETREIBERID2.getAdpu()
        var response: APDUResponse? = transmitApdu(sfi0x34)
        response = if (response?.sw1 == 0x90) response else null
        val data = response?.data ?: return null
        val betreiberChr = BetreiberChr(data)
        return betreiberChr.betreiberChr
    }

    fun readCertAuth(): CvCert {
        val sfi0x74 = SFI.CERTAUTH7.getAdpu("02")
        val response = transmitApdu(sfi0x74)
        val certAuth = CvCert(response.data)
        return certAuth
    }

    fun readCertSig(): CvCert {
        val sfi0x84 = SFI.CERTSIG8.getAdpu("01")
        val response = transmitApdu(sfi0x84)
        val certSig = CvCert(response.data)
        return certSig
    }

    /**
     * Holt ein neues Challenge
     * 0084 0000 08
     * @return 8 Byte Challenge, leer bei Fehler
     */
    fun readSamChallenge(): ByteArray {
        // Le 08 requests the 8-byte challenge.
        val response = transmitApdu("0084000008")
        if (response.sw1 == 0x90)
            return response.data
        return byteArrayOf()
    }

    fun checkEntitlement(nmChallenge : String, keyData: String, entitlementSegment : String, macNr : String, pvOrgid: String) : Boolean
    {
        val lenNmTag = lenByte(entitlementSegment.length)
        val lenKeyData = lenByte(keyData.length)

        // pvOrgid is a decimal string; toInt throws on anything else. The hex is padded to two
        // bytes, so 4660 → "1234" and 10 → "000a".
        val orgIdHex = pvOrgid.toInt().toString(16).padStart(4, '0')
        val entitlementHex = "80400100YYC308" + nmChallenge +  "C5" + lenKeyData + keyData +  "C681" + lenNmTag + entitlementSegment + "DA0EC4043001" + orgIdHex + macNr

        // Länge der Daten nach dem Header (8 Zeichen) und dem Längenplatzhalter (2 Zeichen)
        val lenNvMTag = lenByte(entitlementHex.length - 10)
        // Every parameter is a hex string, so "YY" only ever occurs as the placeholder.
        val mseHex = entitlementHex.replace("YY", lenNvMTag)
        val response = transmitApdu(mseHex)

        return (response.sw1 == 0x90)
    }

        /**
     * Erzeugt ein SHA1 hash
     * @param arrays Daten aus denen Hash generiert wird
     * @return SHA Hash
     */
    private fun sha1Hash(vararg arrays: ByteArray) : ByteArray {
        // SHA-1 output is 20 bytes; the arrays are hashed as one concatenation in argument order.
        val sha = ByteArray(20)
        val opSha1 = SHA1Digest()
        for (array in arrays)
            opSha1.update(array, 0, array.size)
        opSha1.doFinal(sha, 0)
        return sha
    }


    /**
     * This normalises BigInteger.toByteArray output to a fixed width. Shorter input is left-padded
     * with zeros, so 255 bytes become 256 with one leading zero. Exactly one extra leading 0x00 is
     * dropped. Anything longer, or an extra byte that is not zero, throws.
     */
    fun fixBigIntTwoComplement(array: ByteArray, targetByteLength: Int): ByteArray {
        if (array.size < targetByteLength) {
            val r = ByteArray(targetByteLength)
            System.arraycopy(array, 0, r, r.size - array.size, array.size)
            return r
        }
        if (array.size > targetByteLength) {
            if (array.size > targetByteLength + 1) {
                throw IllegalStateException("Number too large to fit into $targetByteLength bytes!")
            }
            if (array[0] != 0.toByte()) {
                throw IllegalStateException("Number too large to fit into $targetByteLength bytes!")
            }
            // Führendes Vorzeichen-Nullbyte entfernen
            val r = ByteArray(targetByteLength)
            System.arraycopy(array, 1, r, 0, targetByteLength)
            return r
        }
        return array
    }

    fun toBigInt(arrayValue: ByteArray): BigInteger {
        // Signum 1 reads the bytes as unsigned, so a set top bit never yields a negative number.
        return BigInteger(1, arrayValue)
    }

    fun getRSAPublicKeyParameters(samAuthKey : CvCert): RSAKeyParameters {
        val mod = toBigInt(samAuthKey.modulus)
        return RSAKeyParameters(
            false,
            mod,
            toBigInt(samAuthKey.exponent)
        )
    }
    private fun internalAuthenticate(
        userKey: RSAKeyParameters,
        userKeyCHR: ByteArray,
        samAuthKey: Serializable,
        challengeSam: ByteArray,
        kExtern: ByteArray,
    ) {
    }

    /**
     * Externe Authentisierung des Nutzers am SAM
     * Inhalt: 6A || Zufallsbytes || rnd || SHA1(Zufallsbytes, rnd, challengeSam, SAM-ID) || BC
     * Der Inhalt wird mit dem Nutzerschlüssel verarbeitet, mit dem öffentlichen SAM-Auth-Schlüssel
     * verschlüsselt und an den SAM geschickt.
     *
     * command extInt
     * 0082 xx xx kryptogramm
     * @return die erzeugten 32 Zufallsbytes
     */
    private fun externalAuthenticate(userKey: RSAKeyParameters, samAuthKey: CvCert, challengeSam: ByteArray): ByteArray
    {
        val randomNumExt = SecureRandom()

        val rndSamExt = ByteArray(32)
        randomNumExt.nextBytes(rndSamExt)

        val modulusLength = samAuthKey.modulusLength //keyLength

        val modulusLenUser= (userKey.modulus.bitLength() + 7) / 8
        // A length mismatch is only logged. The user key still signs a block sized to the SAM
        // modulus, so a shorter user modulus makes processBlock fail.
        if(modulusLenUser != modulusLength) {
            Log.d("bconn externalAuthenticate","User key has different modulus length than SAM key!")
        }

        //Content zusammensetzen - der Inhalt, welcher verschlüsselt werden soll
        val filler = ByteArray(modulusLength - 54)
        // The filler is random, not zero, and it is also the first input to the hash below.
        randomNumExt.nextBytes(filler)

        // The hash order is filler, rndSamExt, challengeSam, then the last 8 bytes of the SAM ID
        // data. The SAM must recompute it in this order. samID must already be read by initSam or
        // the !! throws.
        val hashInput = arrayOf(filler, rndSamExt, challengeSam, samID!!.data.takeLast(8).toByteArray())

        val toCrypt = ByteBuffer.allocate(modulusLength)

        toCrypt.put(0x6A.toByte())
        toCrypt.put(filler)
        toCrypt.put(rndSamExt)
        toCrypt.put(sha1Hash(*hashInput))
        toCrypt.put(0xBC.toByte())

        // This guard keeps the block at exactly modulusLength bytes; a shorter fill would leave
        // trailing zeros in the allocated buffer.
        if(toCrypt.position() != modulusLength) {
            throw IllegalStateException("Check failed.")
        }

        val rsaUser = RSAEngine()
        // This is raw RSA with the user key and no padding; the formatted 6A…BC block supplies the
        // structure.
        rsaUser.init(false, userKey) //User key wird hier genutzt
        val toCryptByte = toCrypt.array()
        val plainNm = rsaUser.processBlock(toCryptByte, 0, toCryptByte.size)

        val plainNmBigInt = toBigInt(plainNm)
        //Kleineren Wert von x und Modulus - x verwenden
        val chiffre = plainNmBigInt.min(userKey.modulus.subtract(plainNmBigInt)).toByteArray()
        // The SAM encryption below expects a fixed-width input of exactly modulusLength bytes.
        val fixedWidthChiffre = fixBigIntTwoComplement(chiffre, modulusLength)

        //Mit dem öffentlichen SAM Auth key verschlüsseln
        val rsaSam = RSAEngine()
        rsaSam.init(true, getRSAPublicKeyParameters(samAuthKey))
        val kryptogramm = rsaSam.processBlock(fixedWidthChiffre, 0, fixedWidthChiffre.size)
        // Lc in externalAuthentication is taken from this size, so the certificate's modulusLength
        // must match its modulus.
        if (kryptogramm.size != modulusLength) {
            throw IllegalStateException("Länge des Kryptogramms nicht gleich Moduluslänge")
        }

        externalAuthentication(kryptogramm)

        return rndSamExt
    }

    /**
     * Hilfsmethode um die Länge eines Nutzerschlüsseln zu bestimmen
     * @param len Länge des Schlüssels in Nibbles
     */
    private fun lenByte(len: Int): String {
        var lenNvM = ""
        lenNvM = (len / 2).toString(16)

        // The result is always two hex digits; it equals the byte count only below 256 bytes.
        // Example: 28 nibbles → 14 → "0e".
        lenNvM = lenNvM.padStart(2, '0').substring(0, 2)
        return lenNvM
    }

    /**
     * Send an APDU to the smart card contained in the reader. This method applies to the samHandler and sunmiSamReader.
     * @param apduString The command APDU which should be sent to the smart card.
     *  @return Card response
     */
    private fun transmitApdu(apduString: String): APDUResponse {
        Log.d("bconn SAM command:", "SAM command:$apduString")

        // A 01 01 placeholder counts as failure for every sw1 == 0x90 check; it is returned when
        // the AirID transmit throws.
        var response = APDUResponse(byteArrayOf(1,1))
        // When the Sunmi service is bound it takes precedence over any AirID channel.
        if (sunmiSamReady)
            response = transmitSunmiApdu(existingSam, apduString)
        else
        {
            try {
                val command = CommandAPDU(hexStringToByteArray(apduString))
                // If no AirID card was connected, cardChannel is uninitialised; the exception is
                // caught and the placeholder is returned.
                val responseAPDU = cardChannel.transmit(command)
                val apduResponseByte = responseAPDU.bytes
                response = APDUResponse(apduResponseByte)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Log.d("bconn SAM response:", "SAM response: ${toHex(response.bytes)}")
        return response
    }

    /**
     * This method should be used for all of the sunmi smart card readers.
     * @param cardType The type of smartcard which should be contacted (probably always SAM0)
     * @param sendString The APDU command which should be sent to the smart card
     * @return This method returns the APDUResponse.
     */
    private fun transmitSunmiApdu(cardType : Int, sendString: String): APDUResponse {

        // Responses must fit into 900 bytes.
        val returnString = ByteArray(900)
        val len: Int = try {
            readCardOptV2?.transmitApdu(cardType, hexStringToByteArray(sendString), returnString) ?: 0
        } catch (e: RemoteException) {
            e.printStackTrace()
            return APDUResponse(byteArrayOf(1,1))
        }
        // A real response carries at least two status bytes. A length of 0, which is also returned
        // when readCardOptV2 is null, or 1 maps to the placeholder.
        if(len > 1)
            return APDUResponse(returnString.copyOf(len))
        else
            return APDUResponse(byteArrayOf(1,1))
    }

    /**
     * Binds the service with the payment SDK of sunmi. All actions should be performed in the connection callbacks.
     * This method should be called, when the initialize method is called without any further action.
     * @param context The should contain the applicationContext only
     */
    fun bindSunmiPaySDKService(context : Context){
        val sunmiPayKernel = SunmiPayKernel.getInstance()
        //The result of the connection can be caught by a connect callback.
        //Order of the commands should be: initSunmiSam then further actions with the smart card
        sunmiPayKernel.initPaySDK(context, object : SunmiPayKernel.ConnectCallback{
            override fun onConnectPaySDK() {
                // readCardOptV2 and sunmiSamReady must be set before initSunmiSam, since
                // transmitApdu routes on the flag.
                readCardOptV2 = sunmiPayKernel.mReadCardOptV2
                sunmiSamReady = true
                initSunmiSam()
            }

            override fun onDisconnectPaySDK(){
                // After a disconnect, transmitApdu falls back to the AirID channel.
                sunmiSamReady = false
                readCardOptV2 = null
            }
        })
    }

    override fun onDeviceFound(terminal: AirIdCardTerminal?) {
        // Duplicate terminal names are ignored.
        if (terminal != null && !terminals.contains(terminal.getName())) {
            terminals.add(terminal.name)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        System.out.print("onScanFailed")
    }

    override fun onProgress(progress: Float) {
    }

    override fun onUpdateAvailable(current: Version?, latest: Version?): Boolean {
        return false;
    }

    override fun onUpToDate(version: Version?) {
    }

    override fun onUpdateAborted() {
    }

    override fun onUpdateFinished() {
    }

    override fun onScanStopped() {
        // Only the first found terminal is connected.
        if(terminals.size > 0)
            connect(terminals[0])
    }

    private fun connect(terminal : String)
    {
        connector.stop()
        connector.name = terminal
        connector.start()
    }

    override fun onConnected(connectedDevice: AirIdCardTerminal?) {
        val thread = Thread {
            if(connectedDevice != null){
                // These waits block for up to 10 s each, hence the thread. On a timeout initSam is
                // never run.
                if(connectedDevice.waitForConnection(10000)){
                    if(connectedDevice.waitForCardPresent(10000)){
                        // "*" accepts any protocol.
                        card = connectedDevice.connect("*")
                        cardChannel = card.basicChannel
                        initSam()
                    }
                }
            }
        }
        thread.start()
    }

    override fun onDisconnected(device: AirIdCardTerminal?) {
    }

    override fun onError(message: String?) {
    }

    override fun onPairing(device: AirIdCardTerminal?) {
    }

    override fun onPaired(device: AirIdCardTerminal?, success: Boolean) {
    }

    override fun onCardInserted(device: AirIdCardTerminal?, card: Card?) {
    }

    override fun onCardRemoved(device: AirIdCardTerminal?) {
    }

    override fun onDetached() {
    }

    override fun onLost(device: AirIdCardTerminal?) {
    }

    override fun onFound(device: AirIdCardTerminal?) {
        System.out.print("OnFound")
    }

    override fun onStarted() {
        System.out.print("onStarted")
    }

    override fun onStopped(error: Boolean) {
    }

    override fun onScanning(device: String?) {
        System.out.print("onScanning")
    }
}
